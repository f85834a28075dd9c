/*
 * Part of the stand-in server (see StubServer): one request being answered, with the caller
 * (null when not logged in), its arguments and the answer being built.
 */
package stubserver;

import at.g4g.shakeit.core.TypedReader;

class Call {

    interface Handler {
        void run(Call c) throws Exception;
    }

    final StubServer server;
    final TypedReader in;
    final StubServer.Record out;
    final StubServer.User me;

    Call(StubServer server, TypedReader in, StubServer.Record out, StubServer.User me) {
        this.server = server;
        this.in = in;
        this.out = out;
        this.me = me;
    }

    /** Reads an id pair (the site is always this server's) and finds the user. */
    StubServer.User user() {
        Long id = in.readLong();
        in.readInt();
        StubServer.User u = id == null ? null : server.users.get(id);
        if (u == null) throw new StubServer.Refused(StubServer.NOT_FOUND);
        return u;
    }

    /** Reads a group's id pair; a change needs the caller to be a member. */
    StubServer.Group group(boolean asMember) {
        Long id = in.readLong();
        in.readInt();
        StubServer.Group g = id == null ? null : server.groups.get(id);
        if (g == null) throw new StubServer.Refused(StubServer.NOT_FOUND);
        if (asMember && !g.members.contains(me.id)) throw new StubServer.Refused(StubServer.FORBIDDEN);
        return g;
    }

    StubServer.FileRec file() {
        Long id = in.readLong();
        in.readInt();
        StubServer.FileRec f = id == null ? null : server.files.get(id);
        if (f == null) throw new StubServer.Refused(StubServer.NOT_FOUND);
        return f;
    }

    StubServer.Moment moment() {
        Long id = in.readLong();
        in.readInt();
        StubServer.Moment m = id == null ? null : server.moments.get(id);
        if (m == null || !server.canSee(m, me.id)) throw new StubServer.Refused(StubServer.NOT_FOUND);
        return m;
    }

    /** A chat as the client sends it: type, partner or group id, site. */
    long[] chat() {
        long type = in.readInt(), partner = in.readLong();
        in.readInt();
        return new long[]{type, partner};
    }
}
