/*
 * Process-wide singleton that is created lazily with double-checked locking. The service given on
 * the first call is the one kept. Later calls ignore their argument.
 */
package pcg.talkbackplus.shortcut;

import java.util.HashMap;
import java.util.Map;

import pcg.talkbackplus.AssistantService;

import app.db.dao.AppNicknameDao;

public class ShortcutManager2 {
    public static volatile ShortcutManager2 instance;
    /**
     * Static and created only by the first constructor call, so every instance shares one
     * AppNicknameDao.
     */
    public static AppNicknameDao helper;

    public Map<String, Map<String, Integer>> cache;


    public static ShortcutManager2 getInstance(AssistantService service) {
        if (instance == null) {
            synchronized (ShortcutManager2.class) {
                if (instance == null) {
                    instance = new ShortcutManager2(service);
                }
            }
        }
        return instance;
    }

    public AssistantService service;

    public ShortcutManager2(AssistantService service) {
        this.service = service;
        if (helper == null) {
            helper = new AppNicknameDao(service);
        }
        cache = new HashMap<>();
    }

    public void initExecutor() {
        // The service's shortcut manager must be a DefaultShortcutExecutor, or this cast throws
        // ClassCastException.
        DefaultShortcutExecutor executor = ((DefaultShortcutExecutor)service.getShortcutManager());
    }

    public void release() {
    }
}
