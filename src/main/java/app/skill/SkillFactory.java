/*
 * Builds AtomicService skills from a numeric type plus a string id, or from a ServiceInfo2 record,
 * by switching on the type code. Creation from an id parses the id according to the type and may
 * look up extra data in the lazily created DistributeService or ShortcutManager2 store. Creation
 * from info copies service id, name and extras through fillSkill. The factory is a process-wide
 * singleton created on the first getInstance call, and each store is made once, on demand, with
 * the application instance.
 */
package app.skill;

import android.text.TextUtils;

import com.velsatro.db.model.Directive;
import com.velsatro.db.model.MenuShortcut;
import com.velsatro.model.ServiceInfo2;

import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.skill.AppSkill;
import pcg.talkbackplus.skill.ChatRobotSkill;
import pcg.talkbackplus.skill.CustomShortcutSkill;
import pcg.talkbackplus.skill.DirectiveSkill;
import pcg.talkbackplus.skill.FavorProcessSkill;
import pcg.talkbackplus.skill.MarketProcessSkill;
import pcg.talkbackplus.skill.MenuShortcutSkill;
import pcg.talkbackplus.skill.MyselfPicSkill;
import pcg.talkbackplus.skill.OpenAppSkill;
import pcg.talkbackplus.skill.tools.ToolsSkill;

import app.service.DistributeService;
import app.service.ShortcutManager2;

public class SkillFactory {
    public static SkillFactory instance;
    public DistributeService store;
    public ShortcutManager2 shortcutStore;

    /**
     * Double-checked creation; every later call returns the same factory.
     */
    public static SkillFactory getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (SkillFactory.class) {
            if (instance == null) {
                instance = new SkillFactory();
            }
            return instance;
        }
    }

    /**
     * Returns null for unknown types and for any exception during creation, including an id that
     * fails to parse, such as type 7 with "abc". Type 12 ignores the id, type 13 exists only here,
     * and types 14 and 15 exist only in createSkillFromInfo.
     */
    public AtomicService createSkillById(int skillType, String skillId) {
        try {
            switch (skillType) {
                case 7:
                    return createCustomShortcutSkill(Long.parseLong(skillId));
                case 1:
                    return createMenuShortcutSkill(Long.parseLong(skillId));
                case 12:
                    return createDirectiveSkillFromId(skillId);
                case 8:
                    return createMyselfPicSkill(skillId);
                case 4:
                    return createAppSkill(Integer.parseInt(skillId));
                case 11:
                    return createOpenAppSkill(skillId);
                case 10:
                    return createMarketProcessSkill(Long.parseLong(skillId));
                case 13:
                    return createFavorProcessSkill(skillId);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike createSkillById, exceptions are not caught here; type 13 and unknown types give null.
     * Every branch reads info, so info must be non-null.
     */
    public AtomicService createSkillFromInfo(ServiceInfo2 info) {
        int skillType = info.getServiceType();
        switch (skillType) {
            case 7:
                return createCustomShortcutSkillFromInfo(info);
            case 1:
                return createMenuShortcutSkillFromInfo(info);
            case 12:
                return createDirectiveSkillFromInfo(info);
            case 8:
                return createMyselfPicSkillFromInfo(info);
            case 4:
                return createAppSkillFromInfo(info);
            case 11:
                return createOpenAppSkillFromInfo(info);
            case 14:
                return createChatRobotSkill(info);
            case 15:
                return createToolsSkillFromInfo(info);
            case 10:
                return createMarketProcessSkillFromInfo(info);
            default:
                return null;
        }
    }

    /* ----------create by id----------- */

    public AtomicService createCustomShortcutSkill(long id) {
        CustomShortcutSkill skill = new CustomShortcutSkill();
        skill.setShortcutId(id);
        return skill;
    }

    public AtomicService createMarketProcessSkill(long processId) {
        MarketProcessSkill skill = new MarketProcessSkill();
        skill.setProcessId(processId);
        return skill;
    }

    public AtomicService createFavorProcessSkill(String favorProcessId) {
        FavorProcessSkill skill = new FavorProcessSkill();
        skill.setServiceId(favorProcessId);
        return skill;
    }

    /**
     * The id is not used, so the returned skill has no directive key or service id set.
     */
    public AtomicService createDirectiveSkillFromId(String skillId) {
        return new DirectiveSkill();
    }

    /**
     * The service id prefers the user directive's service_id and otherwise falls back to the
     * directive's own id as text; for example, id 15 gives "15" when the user directive or its
     * service_id is null.
     */
    public AtomicService createDirectiveSkill(Directive directive) {
        DirectiveSkill skill = new DirectiveSkill();
        skill.setDirectiveKey(directive.user_directive_key);

        if(directive.getUserDirective()!=null && directive.getUserDirective().service_id!=null){
            skill.setServiceId(directive.getUserDirective().service_id);
        }else{
            skill.setServiceId(directive.id+"");
        }
        skill.setUserDirective(directive.getUserDirective());
        skill.setServiceName(directive.getServiceName());
        return skill;
    }

    public AtomicService createMyselfPicSkill(String picPath) {
        MyselfPicSkill skill = new MyselfPicSkill();
        skill.setServiceId(picPath);
        return skill;
    }

    public AtomicService createAppSkill(int skillId){
        AppSkill skill = new AppSkill();
        skill.setSkillId(skillId);
        getStore().getDistribute(skillId);
        return skill;
    }

    public AtomicService createOpenAppSkill(String packageName){
        OpenAppSkill skill = new OpenAppSkill();
        skill.setServiceId(packageName);
        return skill;
    }

    /**
     * The service id is the shortcut id as text. Name, category and package are set only when the
     * stored menu shortcut exists, with a non-empty alias preferred over shortcut_name. The
     * shortcut store is injected in either case.
     */
    public AtomicService createMenuShortcutSkill(long shortcutId) {
        MenuShortcutSkill skill = new MenuShortcutSkill();
        skill.setServiceId(shortcutId + "");
        MenuShortcut menuShortcut = getShortcutStore().getMenuShortcut(shortcutId);
        if (menuShortcut != null) {
            skill.setCategory(menuShortcut.category);
            skill.setServiceName(!TextUtils.isEmpty(menuShortcut.alias) ? menuShortcut.alias : menuShortcut.shortcut_name);
            skill.setPackageName(menuShortcut.getPackageName());
        }
        skill.setShortcutDb(getShortcutStore());
        return skill;
    }

    /* ----------create from service info----------- */

    public final AtomicService fillSkill(AtomicService skill, ServiceInfo2 info) {
        // Every info-based creator goes through this method, and it is final, so all of them copy
        // the same fields. Extras are merged into the skill's own lazily created Bundle, so keys
        // from info overwrite existing ones. It returns the same object it was given, which is why
        // callers cast the result back to their own type.
        skill.setServiceId(info.getServiceId());
        skill.setServiceName(info.getServiceName());
        skill.getExtras().putAll(info.getExtras());
        return skill;
    }

    public AtomicService createMarketProcessSkillFromInfo(ServiceInfo2 info) {
        MarketProcessSkill skill = new MarketProcessSkill();
        return (MarketProcessSkill) fillSkill(skill, info);
    }

    public AtomicService createCustomShortcutSkillFromInfo(ServiceInfo2 info) {
        // A positive favor_market_id (default -1 when absent) turns a custom shortcut into a
        // favor-process skill whose service id is that number, so 42 becomes "42". In that case
        // the service id from info is not copied.
        long favorMarketId =  info.getExtras().getLong("favor_market_id", -1);
        if(favorMarketId>0){
            AtomicService skill = createFavorProcessSkill(favorMarketId+"");
            skill.setServiceName(info.getServiceName());
            skill.getExtras().putAll(info.getExtras());
            return skill;
        }else {
            CustomShortcutSkill skill = new CustomShortcutSkill();
            return (CustomShortcutSkill) fillSkill(skill, info);
        }
    }

    public AtomicService createDirectiveSkillFromInfo(ServiceInfo2 info) {
        DirectiveSkill skill = new DirectiveSkill();
        return (DirectiveSkill) fillSkill(skill, info);
    }

    public AtomicService createMyselfPicSkillFromInfo(ServiceInfo2 info) {
        MyselfPicSkill skill = new MyselfPicSkill();
        return (MyselfPicSkill) fillSkill(skill, info);
    }

    public AtomicService createAppSkillFromInfo(ServiceInfo2 info){
        AppSkill skill = new AppSkill();
        return (AppSkill) fillSkill(skill, info);
    }

    public AtomicService createOpenAppSkillFromInfo(ServiceInfo2 info){
        OpenAppSkill skill = new OpenAppSkill();
        return (OpenAppSkill) fillSkill(skill, info);
    }

    public AtomicService createMenuShortcutSkillFromInfo(ServiceInfo2 info) {
        MenuShortcutSkill skill = new MenuShortcutSkill();
        skill = (MenuShortcutSkill) fillSkill(skill, info);
        // getInt yields 0 when "category" is missing.
        skill.setCategory(info.getExtras().getInt("category"));
        // Uses the first package name, or null when the collection is null or empty.
        skill.setPackageName(info.getPackageNames() != null ? info.getPackageNames().stream().findFirst().orElse(null) : null);
        return skill;
    }

    public AtomicService createChatRobotSkill(ServiceInfo2 info){
        ChatRobotSkill skill = new ChatRobotSkill();
        // The robot type is read straight from info's extras before fillSkill copies them; a
        // missing key gives 0.
        skill.setRobotType(info.getExtras().getInt("robot_type"));
        skill = (ChatRobotSkill) fillSkill(skill, info);
        return skill;
    }

    public AtomicService createToolsSkillFromInfo(ServiceInfo2 info){
        ToolsSkill skill = new ToolsSkill();
        skill = (ToolsSkill) fillSkill(skill, info);
        return skill;
    }

    /**
     * Created once under the factory lock with the application instance, then shared by every
     * skill this factory makes.
     */
    public DistributeService getStore() {
        if (store != null) {
            return store;
        }
        synchronized (this) {
            if (store == null) {
                store = new DistributeService(TalkbackplusApplication.getInstance());
            }
            return store;
        }
    }

    public ShortcutManager2 getShortcutStore() {
        if (shortcutStore != null) {
            return shortcutStore;
        }
        synchronized (this) {
            if (shortcutStore == null) {
                shortcutStore = new ShortcutManager2(TalkbackplusApplication.getInstance());
            }
            return shortcutStore;
        }
    }
}
