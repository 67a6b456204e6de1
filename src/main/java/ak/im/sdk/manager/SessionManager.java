package ak.im.sdk.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ak.im.module.AKSessionBean;

/**
 * Local state of the chat sessions, by peer.
 */
public class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    private final Map<String, AKSessionBean> sessions = new ConcurrentHashMap<>();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the session with this peer, or null when there is none
     */
    public AKSessionBean getAKSession(String with) {
        return with == null ? null : sessions.get(with);
    }

    public void putAKSession(AKSessionBean session) {
        if (session != null && session.getWith() != null) {
            sessions.put(session.getWith(), session);
        }
    }
}
