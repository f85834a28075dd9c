/*
 * Calls to a remote service, each declared to throw any Exception, so callers must handle failures
 * from every method. The calls cover file metadata and chunked transfer, name checks, nearby
 * lookups, server time, users, contact matching, messages, attachments and interactions.
 */
package at.g4g.shakeit.interfaces.classes;

import at.g4g.shakeit.model.Dimensions;
import at.g4g.shakeit.model.Interaction;
import at.g4g.shakeit.model.LookAroundResult;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.services.FileInfo;
import at.g4g.shakeit.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Interface as defined by service.
 * 
 */
public interface ServerApi {

	Dimensions getDimensions(Double width, Double height) throws Exception;

	FileInfo getFileInfo(long userId, int siteId) throws Exception;

	/**
	 * A chunk is addressed by a file id and site id; downloadChunk also takes a position, while
	 * uploadChunk sends only the bytes.
	 */
	Integer uploadChunk(long id, int siteid, byte[] bytes) throws Exception;

	byte[] downloadChunk(long id, int siteId, int position) throws Exception;

	Pair<String, String> getStringPair(String string) throws Exception;

	Boolean isNameAvailable(String name) throws Exception;

	ArrayList<LookAroundResult> lookAround(Double lat, Double lng, Integer radius) throws Exception;

	Date getServerTime() throws Exception;

	List<IUser> getUsers() throws Exception;

	List<IPhoneContact> matchContacts(List<IPhoneContact> phoneContacts) throws Exception;

	ArrayList<Message> getMessagesSince(Date from) throws Exception;

	/**
	 * The user id and file ids go in as Strings and the created time as a Date, while getUser and
	 * getInteractions take numeric ids.
	 */
	Pair<String, String> sendMessage(String name, String description, int msgtype, String lat,
                                                      Date created, String userid, String fileid,
			String fileSite) throws Exception;

	Pair<Long, Integer> attachFile(String userid, long filesiteid, long fileid, long msgsite,
			String msgid) throws Exception;

	User getUser(long userid, int siteid) throws Exception;

	ArrayList<Interaction> getInteractions(long userId, int userSiteId, int minTrust, Date from, Date until) throws Exception;

	/**
	 * Message ids and their site ids are passed as two separate lists.
	 */
	ISerializeableList<IMessage> getMessages(List<Long> msgids, List<Integer> siteids) throws Exception;

	IFileInformation getFileInformation(IIdPair ids) throws Exception;

}
