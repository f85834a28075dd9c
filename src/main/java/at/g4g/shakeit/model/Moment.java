/*
 * Serializable record of a moment: ids and site ids, text, timestamp, like count and liked flag,
 * comment permission, public flag, optional coordinates and a list of nested Comment objects. The
 * accessors store and return values as given, except the author setters, which log through Android
 * Log and substitute 0 for null. MomentRef pairs a reference id and site id with a StoredFile
 * target and is not itself Serializable.
 */
package at.g4g.shakeit.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Moment implements Serializable {

	private static final long serialVersionUID = 169297468022005588L;

    /**
     * Primitive ids default to 0 until set, while the boxed ids below start null.
     */
    long momentId;

    int momentSiteId;

    String text;

    Date timestamp;

    int numberOfLikes;

    boolean canComment;

    Long userId;

    Long authorId;

    Integer authorSiteId;

    Long _id;

    Integer siteId;

    /**
     * These capitalized fields are read through getLongitude and getLatitude. Both are nullable
     * Doubles, so a moment can have no position.
     */
    Double Longitude;

    Double Latitude;

    /**
     * Starts as an empty list, so getComments returns null only after setComments(null). The live
     * list is returned, so callers adding to it change this moment.
     */
    ArrayList<Comment> comments = new ArrayList<Comment>();

    boolean liked;

    boolean isPublic;

    /**
     * Static nested holder with no link to an enclosing Moment, and no Moment field holds one.
     */
    public static class MomentRef {

        Long referenceId;

        private StoredFile referenceTarget;

        private long referenceSiteId;


        public Long getReferenceId() {
            return referenceId;
        }

        /**
         * There are two overloads. A primitive long argument picks this one and is boxed on store,
         * while a null or Long argument picks the next. getReferenceId returns null until either
         * one is called.
         */
        public void setReferenceId(long referenceId) {
            this.referenceId = referenceId;
        }

        public void setReferenceId(Long referenceId) {
            this.referenceId = referenceId;
        }

        public StoredFile getReferenceTarget() {
            return referenceTarget;
        }

        public void setReferenceTarget(StoredFile referenceTarget) {
            this.referenceTarget = referenceTarget;
        }

        public long getReferenceSiteId() {
            return referenceSiteId;
        }

        public void setReferenceSiteId(long referenceSiteId) {
            this.referenceSiteId = referenceSiteId;
        }
    }

    /**
     * Serializable, so the comment list can be serialized along with its moment. commentId is
     * boxed and stays null until setCommentId is called, while the other ids default to 0.
     */
    public static class Comment implements Serializable {

        Long commentId;

        long authorId;

        int authorSiteId;

        long targetId;

        int targetSiteId;

        String text;

        Date timestamp;


        public Long getCommentId() {
            return commentId;
        }

        public void setCommentId(long commentId) {
            this.commentId = commentId;
        }

        public long getAuthorId() {
            return authorId;
        }

        public void setAuthorId(long authorId) {
            this.authorId = authorId;
        }

        public int getAuthorSiteId() {
            return authorSiteId;
        }

        public void setAuthorSiteId(int authorSiteId) {
            this.authorSiteId = authorSiteId;
        }

        public long getTargetId() {
            return targetId;
        }

        public void setTargetId(long targetId) {
            this.targetId = targetId;
        }

        public int getTargetSiteId() {
            return targetSiteId;
        }

        public void setTargetSiteId(int targetSiteId) {
            this.targetSiteId = targetSiteId;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
        }
    }

    public long getMomentId() {
        return momentId;
    }

    public void setMomentId(long momentId) {
        this.momentId = momentId;
    }

    public int getMomentSiteId() {
        return momentSiteId;
    }

    public void setMomentSiteId(int momentSiteId) {
        this.momentSiteId = momentSiteId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getNumberOfLikes() {
        return numberOfLikes;
    }

    public void setNumberOfLikes(int numberOfLikes) {
        this.numberOfLikes = numberOfLikes;
    }

    public boolean isCanComment() {
        return canComment;
    }

    public void setCanComment(boolean canComment) {
        this.canComment = canComment;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getAuthorId() {
        return authorId;
    }

    public void setAuthorId(Long authorId) {
        // Null is replaced by 0L after an error log, so getAuthorId returns null only if this
        // setter was never called.
        if (authorId == null) {
            Log.e("Moment", "setAuthorId: authorId is null!");
            authorId = 0L;
        }
        this.authorId = authorId;
    }

    public Integer getAuthorSiteId() {
        return authorSiteId;
    }

    public void setAuthorSiteId(Integer authorSiteId) {
        // Uses the same null handling as setAuthorId and stores 0.
        if (authorSiteId == null) {
            Log.e("Moment", "setAuthorSiteId: authorSiteId is null!");
            authorSiteId = 0;
        }
        this.authorSiteId = authorSiteId;
    }

    public Integer getSiteId() {
        return siteId;
    }

    public void setSiteId(Integer siteId) {
        this.siteId = siteId;
    }

    public Long getId() {
        return _id;
    }

    /**
     * Accepts null as given, with no substitution, unlike the author setters.
     */
    public void setId(Long _id) {
        this._id = _id;
    }

    public Double getLongitude() {
        return Longitude;
    }

    public void setLongitude(Double longitude) {
        this.Longitude = longitude;
    }

    public Double getLatitude() {
        return Latitude;
    }

    public void setLatitude(Double latitude) {
        this.Latitude = latitude;
    }


    public ArrayList<Comment> getComments() {
        return comments;
    }

    /**
     * Replaces the list reference, so passing null makes getComments return null.
     */
    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isIsPublic() {
        return isPublic;
    }

    public void setIsPublic(boolean aPublic) {
        isPublic = aPublic;
    }
}
