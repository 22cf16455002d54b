package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the platform's session factory: one in-memory {@link SessionDAO} per session id. */
public class SessionDAOFactory {

    private static final Map<String, SessionDAO> SESSIONS = new ConcurrentHashMap<String, SessionDAO>();

    public static SessionDAO getSessionDAO(String sessionId) {
        SessionDAO dao = SESSIONS.get(sessionId);
        if (dao == null) {
            SESSIONS.putIfAbsent(sessionId, new SessionDAO());
            dao = SESSIONS.get(sessionId);
        }
        return dao;
    }
}
