/*
 * Keeps the user's list of display codes, which are entries built from menu shortcuts, custom
 * shortcuts, pictures, distributions, installed apps and market processes, and publishes it
 * through LiveData. Construction registers two broadcast listeners that reload the list, and may
 * start a menu shortcut download. Reloads do nothing until setInitialized(true) is called. A
 * display code tree is parsed from a raw JSON resource into nodeMap, and buildChildItems filters
 * it by an exclude-function mode to build adapter rows. Add, replace and delete write to storage,
 * reload the list off the main thread, then push the code keys to the server through
 * refreshDisplayCodes; onCleared unregisters both listeners.
 */
package scanner.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.MessageQueue
import android.text.TextUtils
import android.util.Pair
import androidx.annotation.IdRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import app.api.ApiClient
import util.ListUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velsatro.QuickAdapter
import com.velsatro.ReflectModel
import com.velsatro.db.model.CustomShortcut
import com.velsatro.db.model.DisplayCode
import com.velsatro.db.model.Distribute
import com.velsatro.db.model.InstalledApp
import com.velsatro.db.model.MarketProcess
import com.velsatro.db.model.MenuShortcut
import com.velsatro.db.model.MyselfPic
import com.velsatro.model.ActionKey
import com.velsatro.model.DisplayCodeConfig
import com.velsatro.model.DisplayCodeInfoBuilder
import com.velsatro.model.ScannerSetting
import com.velsatro.model.ServerConfig
import com.velsatro.widget.ToastUtils
import app.events.DataSyncManager
import app.events.ShortcutUpdateReceiver
import pcg.talkbackplus.AssistantService
import pcg.talkbackplus.TalkbackplusApplication
import receiver.AppChangeReceiver
import app.resources.IdRes2
import app.resources.ResourceIds
import app.resources.StyleRes
import scanner.ui.ShortcutBar
import app.service.AccountManager
import app.service.ConfigStore
import app.service.DisplayCodeService
import app.service.DistributeService
import app.service.InstalledAppService
import app.service.MarketProcessService
import app.service.SettingsStore
import app.service.ShortcutManager2
import app.service.ShortcutManager3
import app.util.BitmapUtils
import app.util.LocalConfigManager
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList
import java.util.Scanner
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer
import java.util.stream.Collectors
import java.util.stream.Stream

class DisplayShortcutViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Gate read by reloadDisplayCodes. While it is false, broadcasts and edits do not load codes
     * from storage.
     */
    @JvmField
    var initialized = false
    /**
     * Cache filled on the first call to getLabelMap and reused after that.
     */
    @JvmField
    var labelMap: MutableMap<String, String>? = null
    /**
     * Created lazily by statusLiveData(). It is posted true when a menu shortcut download is
     * already running, and false when a shortcut update broadcast arrives.
     */
    @JvmField
    var statusLiveData: MutableLiveData<Boolean>? = null
    /**
     * Every tree node indexed by key, including the synthetic "root" node. It is null until
     * loadDisplayCodeTree assigns it, and lookups of unknown keys yield null.
     */
    @JvmField
    var nodeMap: MutableMap<String?, DisplayCodeTreeNode?>? = null
    /**
     * Package names that have a launcher activity. It is rebuilt only in refreshLauncherPackages
     * and read only in isLauncherPackage, and both are synchronized.
     */
    @JvmField
    var launcherPackages: MutableSet<String>? = null
    /**
     * Holds the loaded flag together with the current code list. initDisplayCodes posts a new
     * state object each time.
     */
    @JvmField
    var stateLiveData = MutableLiveData(DisplayListState())
    /**
     * Current code list. handleAddIntent reads its size to enforce the add limit, so the limit
     * reflects the last completed reload.
     */
    @JvmField
    var displayCodesLiveData: MutableLiveData<List<DisplayCode>> = MutableLiveData(ListUtils.emptyList())
    /**
     * Kept as a field so that onCleared can remove the same listener instance it added in init.
     */
    @JvmField
    var actionListener: ShortcutUpdateReceiver.UpdateListener =
        ShortcutUpdateReceiver.UpdateListener { action, intent -> onMenuShortcutUpdate(action, intent) }
    @JvmField
    var accountStore = AccountManager(getApplication())
    @JvmField
    var menuShortcutDao = ShortcutManager2(getApplication())
    @JvmField
    var customShortcutDao = ShortcutManager3(getApplication())
    @JvmField
    var prefsStore = SettingsStore(getApplication())
    @JvmField
    var dataStore = DisplayCodeService(getApplication())
    @JvmField
    var serverConfigStore = ConfigStore(getApplication())
    /**
     * Nullable so that onCleared can drop it after unregistering. A second onCleared then skips
     * the unregister.
     */
    @JvmField
    var broadcastHelper: ShortcutUpdateReceiver? = ShortcutUpdateReceiver(getApplication())
    @JvmField
    var distributeDao = DistributeService(getApplication())
    @JvmField
    var installedAppDao = InstalledAppService(getApplication())
    @JvmField
    var marketProcessDao = MarketProcessService(getApplication())
    @JvmField
    var shortcutReceiver: AppChangeReceiver? = null
    /**
     * Maps a category type number to a drawable resource. It is filled in init, and iconResFor
     * falls back to a default for types not listed.
     */
    lateinit var iconResMap: MutableMap<Int, Int>

    init {
        // The listener is attached before register() so it is in place when the first broadcast is
        // delivered.
        broadcastHelper!!.addListener(actionListener)
        broadcastHelper!!.register()
        // App install and removal events refresh the launcher package set and then reload the
        // codes.
        shortcutReceiver = AppChangeReceiver(getApplication(), { action, intent ->
            onAppsChanged(action, intent)
        })
        shortcutReceiver!!.start()
        iconResMap = HashMap()
        iconResMap[2] = ResourceIds.ic_category_2
        iconResMap[5] = ResourceIds.ic_category_5
        iconResMap[4] = ResourceIds.ic_category_4
        iconResMap[1] = ResourceIds.ic_category_1
        iconResMap[3] = ResourceIds.ic_category_3
        iconResMap[6] = ResourceIds.ic_category_4
        iconResMap[8] = ResourceIds.ic_category_8
        // Starts a menu shortcut download at construction unless one has already finished.
        ensureOrCheck()
    }

    /**
     * Runs after a replace finishes reloading, and sends the updated key list to the server.
     */
    private fun onReplaceDone(v: Void?) {
        refreshDisplayCodes()
    }

    /**
     * Saves the server config and scanner SDK from a fetched setting. A null setting or a null
     * config leaves everything unchanged.
     */
    private fun applyScannerSetting(setting: ScannerSetting?) {
        if (setting == null) {
            return
        }
        val config: ServerConfig? = setting.getServerConfig()
        if (config == null) {
            return
        }
        // The old URL is read before saving, so it can be compared with the new config. A first
        // save, where the old URL is empty, does not trigger a download, and neither does an
        // unchanged URL.
        val url: String? = serverConfigStore.getServerUrl()
        serverConfigStore.saveServerConfig(config)
        serverConfigStore.saveScannerSdk(setting.getScannerSdk())
        if (!TextUtils.isEmpty(url) && url != config.getSERVER_URL()) {
            ensureServiceEnabled()
        }
        // Notifies the main component only when it exists, so the config change is picked up
        // there.
        if (TalkbackplusApplication.getMainComponentApi() != null) {
            TalkbackplusApplication.getMainComponentApi().onServerConfigChanged()
        }
    }

    /**
     * Sends the current code keys to the server and does nothing without a logged-in uid. The
     * count sent is the larger of the stored maximum and the current size. For example, a stored
     * 10 with 12 codes sends and stores 12, so this path never lowers the stored value.
     */
    private fun syncMenuShortcuts() {
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            return
        }
        val builder: DisplayCodeInfoBuilder = DisplayCodeInfoBuilder()
        val storedMaxCount: Int = prefsStore.getMaxDisplayCodeCount()
        val codes: List<DisplayCode> = menuShortcutDao.getCodesForUser()
        val maxCount: Int = Math.max(storedMaxCount, codes.size)
        val config: DisplayCodeConfig = DisplayCodeConfig().setMaxCodeCount(maxCount)
        config.setDisplayCodeKeys(codes.stream().map<String> { code -> code.getKey() }.collect(Collectors.toList()))
        builder.setDisplayCodeInfo(config)
        ApiClient.getInstance().fetchDisplayCode(builder)
        prefsStore.setMaxDisplayCodeCount(maxCount)
    }

    /**
     * maxWeight is a one-element array so the value can be updated from inside the forEach lambda
     * in addDisplayCode.
     */
    private fun accumulateMaxWeight(maxWeight: IntArray, code: DisplayCode) {
        val weight = code.weight
        if (weight > maxWeight[0]) {
            maxWeight[0] = weight
        }
    }

    /**
     * Runs after an add finishes reloading, and sends the updated key list to the server.
     */
    private fun onAddDone(v: Void?) {
        refreshDisplayCodes()
    }

    // A node is hidden when it or any of its ancestors excludes the given function.
    private fun isNodeVisible(function: Int, start: DisplayCodeTreeNode?): Boolean {
        var node = start
        while (node != null) {
            if (node.getExcludeFunction() != null && node.getExcludeFunction()!!.size > 0
                && node.getExcludeFunction()!!.contains(function)
            ) {
                return false
            }
            // Parents are set by attachParentAndEnqueue. The root node has none, and an unknown
            // parent key gives null from nodeMap, so either case ends the walk as visible.
            val parent = node.getParent()
            if (parent != null) {
                node = nodeMap!![parent]
                continue
            }
            node = null
        }
        return true
    }

    // A group is replaced by itself followed by its visible children; an empty group is dropped.
    private fun expandVisibleChildren(function: Int, node: DisplayCodeTreeNode): Stream<DisplayCodeTreeNode> {
        // The list starts with the node itself. For a group, a size of 1 after the loop means no
        // child survived. For example, a group whose only child excludes mode 5 yields an empty
        // stream under mode 5. Only one level of children is inlined, and non-group nodes pass
        // through as a single element.
        val list: ArrayList<DisplayCodeTreeNode> = ListUtils.newArrayList(node)
        if ("group" == node.getType()) {
            if (node.getChildren() != null) {
                for (child in node.getChildren()!!) {
                    if (child.getExcludeFunction() != null && child.getExcludeFunction()!!.size > 0
                        && child.getExcludeFunction()!!.contains(function)
                    ) {
                        continue
                    }
                    list.add(child)
                }
            }
            if (list.size == 1) {
                return Stream.empty()
            }
        }
        return list.stream()
    }

    /**
     * True when the node has no exclude list, an empty one, or one without this mode. The same
     * test is applied to each child in expandVisibleChildren.
     */
    private fun isNotExcluded(function: Int, node: DisplayCodeTreeNode): Boolean {
        return node.getExcludeFunction() == null || node.getExcludeFunction()!!.size <= 0
                || !node.getExcludeFunction()!!.contains(function)
    }

    /**
     * Turns a tree node into an adapter row. Navigation nodes show a right icon, groups get row
     * type 1 and radio nodes get row type 6.
     */
    private fun toListItem(localStore: ActionKey?, node: DisplayCodeTreeNode): QuickAdapter.ListItemModel {
        val model = QuickAdapter.ListItemModel(node.getKey(), node.getTitle())
            .setDesc(node.getDes()).setShowRightIcon("navigation" == node.getType()).setData(node)
        if ("group" == node.getType()) {
            model.setType(1)
        }
        if ("radio" == node.getType()) {
            model.setType(6)
            // A radio row is checked when the stored action matches its key. For example, action
            // type 3 and id 42 give "3,42", which checks the node keyed "3,42". A null localStore
            // leaves every radio row unchecked.
            model.setChecked(
                localStore != null
                        && "${localStore.getActionType()},${localStore.getActionId()}" == node.getKey()
            )
        }
        return model
    }

    private fun onDeleteDone(v: Void?) {
        refreshDisplayCodes()
    }

    private fun toDisplayKey(code: DisplayCode): String? {
        return ActionKey.join(code.getServiceType(), code.getServiceId(), null)
    }

    /**
     * The weight is the shortcut's 1-based position in the list. For example, the third shortcut
     * gets weight 3.
     */
    private fun toWeightedDisplayCode(list: List<MenuShortcut>, shortcut: MenuShortcut): DisplayCode {
        return this.toMenuDisplayCode(shortcut)
            .setWeight(list.indexOf(shortcut) + 1)
    }

    private fun saveDisplayCode(code: DisplayCode) {
        this.menuShortcutDao.saveCode(code)
    }

    /**
     * Runs on a background thread from reloadDisplayCodes. Pending codes are merged first, so the
     * user's list includes them. Because it is off the main thread, results are delivered with
     * postValue.
     */
    private fun initDisplayCodes() {
        val downloaded: Boolean = LocalConfigManager.getBoolean2("init_display_code", false)
        this.menuShortcutDao.mergePendingCodes()
        var displayCodes: List<DisplayCode>? = this.menuShortcutDao.getCodesForUser()
        // The list is seeded from installed-app shortcuts only while the local flag is false and
        // the user has no codes. If seeding finds nothing, the flag stays false and the next
        // reload tries again.
        if (!downloaded && (displayCodes == null || displayCodes.isEmpty())) {
            val shortcuts: List<MenuShortcut> = this.menuShortcutDao.getInstalledAppShortcuts()
            displayCodes = shortcuts.stream()
                .map<DisplayCode> { shortcut -> toWeightedDisplayCode(shortcuts, shortcut) }
                .collect(Collectors.toList())
            if (displayCodes.size > 0) {
                displayCodes.forEach(Consumer { code ->
                    this.saveDisplayCode(
                        code
                    )
                })
                // Setting the flag stops later empty lists from being seeded again. The seeded
                // keys are then sent to the server.
                LocalConfigManager.putBoolean2("init_display_code", true)
                this.refreshDisplayCodes()
            }
        }
        // A null result from storage is replaced with an empty list so observers never receive
        // null.
        if (displayCodes == null) {
            displayCodes = ListUtils.emptyList()
        }
        this.stateLiveData.postValue(
            DisplayListState().setLoaded(true).setDisplayCodes(displayCodes)
        )
        this.displayCodesLiveData.postValue(displayCodes)
    }

    /**
     * Used in exceptionally, so a failed load still completes the future normally with null. The
     * thenAccept callbacks in add, delete and replace therefore still run.
     */
    private fun ignoreError(e: Throwable?): Void? {
        return null
    }

    /**
     * Records the parent key on the child before queueing it, which is what later lets
     * isNodeVisible walk up through nodeMap.
     */
    private fun attachParentAndEnqueue(
        node: DisplayCodeTreeNode,
        queue: LinkedList<DisplayCodeTreeNode>,
        child: DisplayCodeTreeNode
    ) {
        child.setParent(node.getKey())
        queue.offer(child)
    }

    private fun onAppsChanged(action: String, intent: Intent) {
        this.refreshLauncherPackages()
        this.reloadDisplayCodes()
    }

    /**
     * Only this action triggers a reload, and the download status is reset to false first. Other
     * actions are ignored.
     */
    private fun onMenuShortcutUpdate(action: String, intent: Intent) {
        if (action == "com.velsatro.assistant.action.on_menu_shortcut_update") {
            this.statusLiveData().postValue(false)
            this.reloadDisplayCodes()
        }
    }

    private fun showLongPressTip(context: Context) {
        this.showMessage(context, "长按可以进行编辑、删除和移动操作")
    }

    /**
     * Returns false so the IdleHandler is removed after it runs once.
     */
    private fun showTipOnBar(bar: ShortcutBar, i: Int): Boolean {
        bar.showTip(i, "长按可以进行编辑、删除和移动操作")
        return false
    }

    /**
     * Builds a new set each time instead of clearing the old one, then fills it from every
     * activity that answers MAIN with the LAUNCHER category.
     */
    @Synchronized
    fun refreshLauncherPackages() {
        val packageManager = getApplication<Application>().packageManager
        val intent = Intent("android.intent.action.MAIN", null)
        intent.addCategory("android.intent.category.LAUNCHER")
        this.launcherPackages = HashSet()
        for (info in packageManager.queryIntentActivities(intent, 0)) {
            this.launcherPackages!!.add(info.activityInfo.packageName)
        }
    }

    /**
     * Returns an already completed future when the view model is not initialized. Otherwise it
     * loads storage asynchronously and never completes exceptionally.
     */
    fun reloadDisplayCodes(): CompletableFuture<Void> {
        if (!this.isInitialized()) {
            return CompletableFuture.completedFuture<Void>(null)
        }
        // The tree is loaded on the calling thread before the async work. The async work needs it
        // because seeding calls toMenuDisplayCode, which looks up category titles through
        // findNode.
        if (nodeMap == null) {
            this.loadDisplayCodeTree()
        }
        return CompletableFuture.runAsync { initDisplayCodes() }
            .exceptionally { e -> ignoreError(e) }
    }

    // Parses the display code tree and indexes every node by key, linking children to their parent.
    fun loadDisplayCodeTree(): List<DisplayCodeTreeNode> {
        try {
            getApplication<Application>().resources
                .openRawResource(StyleRes.display_code_tree).use { input ->
                    InputStreamReader(input).use { reader ->
                        val nodes =
                            Gson().fromJson<MutableList<DisplayCodeTreeNode>>(
                                reader,
                                object : TypeToken<MutableList<DisplayCodeTreeNode>>() {}.type
                            )
                        // A synthetic root wraps the top-level list. This gives top-level nodes
                        // the parent "root", so buildChildItems("root") lists them.
                        val root = DisplayCodeTreeNode()
                        root.setKey("root")
                        root.setChildren(nodes)
                        root.setTitle("展示码选择")
                        val queue: LinkedList<DisplayCodeTreeNode> = ListUtils.newLinkedList()
                        queue.offer(root)
                        // Breadth-first walk from root that indexes each node by key. A duplicate
                        // key overwrites the earlier node.
                        nodeMap = HashMap()
                        while (queue.size > 0) {
                            val node = queue.poll()
                            if (node == null) {
                                continue
                            }
                            nodeMap!!.put(
                                node.getKey(),
                                node
                            )
                            if (node.getChildren()!!.size > 0) {
                                node.getChildren()!!
                                    .forEach(Consumer { child ->
                                        attachParentAndEnqueue(
                                            node,
                                            queue,
                                            child
                                        )
                                    })
                            }
                        }
                        // Returns the top-level nodes, not the synthetic root.
                        return nodes
                    }
                }
        } catch (err: Exception) {
            return ListUtils.emptyList()
        }
    }

    /**
     * Handles an add or replace request carried in an intent. A non-empty "replace_key" takes
     * priority over "key". Failures show a message and return before any tip logic runs.
     */
    fun handleAddIntent(context: Context, bar: ShortcutBar?, intent: Intent) {
        val code = intent.getStringExtra("key")
        val replaceKey = intent.getStringExtra("replace_key")
        if (!TextUtils.isEmpty(replaceKey)) {
            try {
                this.replaceDisplayCode(replaceKey, code)
            } catch (e: Exception) {
                this.showMessage(context, "替换失败")
                return
            }
            this.showMessage(context, "替换成功")
        } else if (!TextUtils.isEmpty(code)) {
            // The size comes from the LiveData, so it reflects the last completed reload rather
            // than storage.
            val currentCount = (this.getDisplayCodesLiveData().getValue() as List<*>).size
            // Adds are rejected at the limit. With 19 codes an add is allowed and reports that the
            // limit is reached, since 19 + 1 >= 20; with 20 codes it is refused.
            if (currentCount >= this.getMaxCount()) {
                this.showMessage(context, "数量已达上限")
                return
            }
            try {
                this.addDisplayCode(code)
            } catch (e: Exception) {
                this.showMessage(context, "添加失败")
                return
            }
            if (currentCount + 1 >= this.getMaxCount()) {
                this.showMessage(context, "添加成功，数量已达上限")
            } else {
                this.showMessage(context, "添加成功")
            }
            // The long-press tip is shown once, on the first successful add. Without a bar it is
            // announced two seconds later on the main thread; with a bar it is shown when the main
            // looper is idle, at the index equal to the count before the add.
            if (this.isFirstAdd()) {
                this.setFirstAddFlag(false)
                if (bar == null) {
                    TalkbackplusApplication.getInstance()
                        .postToMainDelayed(Runnable { this.showLongPressTip(context) }, 2000L)
                    return
                }
                Looper.getMainLooper().queue.addIdleHandler(MessageQueue.IdleHandler { this.showTipOnBar(bar, currentCount) })
            }
        }
    }

    /**
     * Opens the category detail screen with the category number and, when a node is given, its
     * title.
     */
    fun navigateToCategoryDetail(
        category: Int,
        node: DisplayCodeTreeNode?,
        controller: NavController?
    ) {
        val bundle = Bundle()
        bundle.putInt("category", category)
        if (node != null) {
            bundle.putString("title", node.getTitle())
        }
        controller!!.navigate(IdRes2.nav_category_detail, bundle)
    }

    /**
     * Uses the same bundle for both targets. isReplace only chooses the replace screen instead of
     * the normal category screen.
     */
    fun navigateToPageOrGroup(
        id: Int,
        node: DisplayCodeTreeNode?,
        isReplace: Boolean,
        controller: NavController?
    ) {
        val bundle = Bundle()
        bundle.putInt("category", id)
        if (node != null) {
            bundle.putString("title", node.getTitle())
        }
        if (isReplace) {
            controller!!.navigate(IdRes2.nav_category_replace, bundle)
        } else {
            controller!!.navigate(IdRes2.nav_category, bundle)
        }
    }

    /**
     * The new code goes after every existing one. Its weight is the highest existing weight plus
     * one: weights 1, 3 and 2 give 4, and an empty list gives 1. If resolveDisplayCode returns
     * null, the !! throws, which handleAddIntent reports as a failed add.
     */
    fun addDisplayCode(code: String?) {
        val displayCode: DisplayCode? = this.resolveDisplayCode(code)
        val codes: List<DisplayCode> = this.menuShortcutDao.getCodesForUser()
        val maxWeight = intArrayOf(0)
        codes.forEach(Consumer { item -> accumulateMaxWeight(maxWeight, item) })
        this.menuShortcutDao.saveCode(displayCode!!.setWeight(maxWeight[0] + 1))
        this.reloadDisplayCodes().thenAccept { obj: Void? -> onAddDone(obj) }
    }

    fun navigateToCustomShortcut(
        type: Int,
        node: DisplayCodeTreeNode?,
        controller: NavController?,
        @IdRes id: Int
    ) {
        val bundle = Bundle()
        bundle.putInt("custom_shortcut_type", type)
        if (node != null) {
            bundle.putString("title", node.getTitle())
        }
        controller!!.navigate(id, bundle)
    }

    /**
     * Starts a download, or flags one already running, only while the menu shortcut download flag
     * is false.
     */
    fun ensureOrCheck() {
        if (!this.isMenuDownloaded()) {
            this.ensureServiceEnabled()
        }
    }

    /**
     * The title carries "distcode,alias". For example, "A12,Home" gives distcode "A12" and alias
     * "Home", while "A12" alone gives no alias. Navigation errors are swallowed.
     */
    fun navigateToDistribute(id: Int, title: String?, controller: NavController?) {
        val bundle = Bundle()
        bundle.putInt("category", id)
        val parts = title!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        bundle.putString("distcode", parts[0])
        if (parts.size > 1) {
            bundle.putString("alias", parts[1])
        }
        try {
            controller!!.navigate(IdRes2.nav_distribute, bundle)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Uploads all codes and records that setup is complete in prefsStore. isDisplayCodeInitialized
     * reads this flag.
     */
    fun completeSetup() {
        this.menuShortcutDao.uploadAllCodes()
        this.prefsStore.putBoolean("init_display_code", true)
    }

    fun navigateToMarketProcess(processId: Long, controller: NavController?) {
        val bundle = Bundle()
        bundle.putLong("process_id", processId)
        controller!!.navigate(IdRes2.nav_market_process, bundle)
    }

    /**
     * Builds the rows under a parent key for one filter mode. Children hidden by themselves or an
     * ancestor are dropped, groups are expanded inline with their visible children, and every
     * remaining node becomes a row. An unknown key or a node without children gives an empty list.
     */
    fun buildChildItems(
        parentKey: String?,
        filterMode: Int,
        localStore: ActionKey?
    ): List<QuickAdapter.ListItemModel> {
        if (nodeMap == null) {
            this.loadDisplayCodeTree()
        }
        val node = nodeMap!!.getOrDefault(parentKey, null)
        if (node == null || node.getChildren() == null) {
            return ListUtils.emptyList()
        }
        return node.getChildren()!!.stream()
            .filter { child -> this.isNodeVisible(filterMode, child) }
            .flatMap<DisplayCodeTreeNode> { child ->
                this.expandVisibleChildren(
                    filterMode,
                    child
                )
            }
            .filter { child -> isNotExcluded(filterMode, child) }
            .map<QuickAdapter.ListItemModel> { item ->
                this.toListItem(
                    localStore,
                    item
                )
            }
            .collect(Collectors.toList())
    }

    fun navigateTo(controller: NavController?, @IdRes id: Int) {
        controller!!.navigate(id, Bundle())
    }

    /**
     * The first key part, as an integer, selects which store the record is read from, and the
     * second part is the record id. The result is null when the record is missing, when the type
     * is not handled, or, for type 11, when the app icon cannot be loaded. A non-numeric id
     * throws.
     */
    fun resolveDisplayCode(code: String?): DisplayCode? {
        val type: Int = DisplayCode.getFirstKeyPartAsInt(code)
        val serviceId: String? = DisplayCode.getSecondKeyPart(code)
        var result: DisplayCode? = null
        if (type == 1) {
            val shortcutId: Int = serviceId!!.toInt()
            val shortcut: MenuShortcut? = this.menuShortcutDao.getMenuShortcut(shortcutId.toLong())
            if (shortcut == null) {
                return null
            }
            result = this.toMenuDisplayCode(shortcut)
        } else if (type == 7) {
            val customId: Long = serviceId!!.toLong()
            val custom: CustomShortcut? = this.menuShortcutDao.findCustomShortcut(customId)
            if (custom == null) {
                return null
            }
            // The icon field is filled from this lookup before conversion, because
            // toCustomDisplayCode copies the icon into the code.
            custom.icon = this.menuShortcutDao.getCustomShortcutAlias(customId)
            result = this.toCustomDisplayCode(custom)
        } else if (type == 8) {
            val picId: Long = serviceId!!.toLong()
            val myselfPic: MyselfPic? = this.menuShortcutDao.getMyselfPic(picId)
            if (myselfPic == null) {
                return null
            }
            myselfPic.icon = this.menuShortcutDao.getMyselfPicData(picId)
            result = this.toPicDisplayCode(myselfPic)
        } else if (type == 4) {
            val pkgId: Int = serviceId!!.toInt()
            val pkg: Distribute? = this.distributeDao.getDistribute(pkgId)
            if (pkg == null) {
                return null
            }
            pkg.icon = this.distributeDao.getDistributeTitle(pkgId)
            result = this.toDistributeDisplayCode(pkg)
        } else if (type == 11) {
            // For type 11 the second key part is used as the package name, the key carries no uid,
            // and the icon is the launcher icon encoded as base64 PNG.
            val pkg: InstalledApp? = this.installedAppDao.getInstalledApp(serviceId)
            if (pkg != null) {
                result = DisplayCode()
                    .setKey(DisplayCode.buildKey(11, serviceId, null))
                    .setServiceId(serviceId)
                    .setServiceType(11)
                    .setPackageName(serviceId)
                    .setCodeName(pkg.label)
                    .setDisplayText(pkg.label)
                try {
                    val pm = getApplication<Application>().packageManager
                    val drawable = pm.getPackageInfo(serviceId!!, 0)
                        .applicationInfo!!
                        .loadIcon(pm)
                    result.setIcon(BitmapUtils.encodePngBase64(BitmapUtils.drawableToBitmap(drawable)))
                } catch (ignored: Exception) {
                    return null
                }
            }
        } else if (type == 10) {
            val processId: Long = serviceId!!.toLong()
            val process: MarketProcess? = this.marketProcessDao.getProcess(processId)
            if (process != null) {
                process.icon = this.marketProcessDao.getProcessJson(process.process_id)
                result = this.toMarketDisplayCode(process)
            }
        } else if (type == 13) {
            // Type 13 reads from the other custom shortcut store and reuses toCustomDisplayCode.
            // It then overwrites the type, id and key so the code is keyed as 13 with the current
            // uid.
            val customId: Long = serviceId!!.toLong()
            val custom: CustomShortcut? = this.customShortcutDao.findShortcut(customId)
            if (custom != null) {
                custom.icon = this.customShortcutDao.getVariatesJson(custom.id)
                result = this.toCustomDisplayCode(custom)
                result.setServiceId(serviceId)
                result.setServiceType(type)
                result.setKey(
                    DisplayCode.buildKey(
                        13,
                        serviceId, AccountManager.getUid()
                    )
                )
            }
        }
        return result
    }

    fun navigateToPackage(packageName: String?, controller: NavController?) {
        val bundle = Bundle()
        bundle.putString("package_name", packageName)
        controller!!.navigate(IdRes2.nav_package, bundle)
    }

    /**
     * Deletes by key, then reloads and sends the remaining keys to the server.
     */
    fun deleteDisplayCode(key: String?) {
        this.menuShortcutDao.deleteCode(key)
        this.reloadDisplayCodes().thenAccept { obj: Void? -> onDeleteDone(obj) }
    }

    fun navigateToKeyDetail(
        key: String?,
        node: DisplayCodeTreeNode?,
        controller: NavController?
    ) {
        val bundle = Bundle()
        bundle.putString("key", key)
        if (node != null) {
            bundle.putString("title", node.getTitle())
        }
        controller!!.navigate(IdRes2.nav_key_detail, bundle)
    }

    /**
     * Avoids starting a second download. When one is already in progress it only posts true to the
     * status LiveData.
     */
    fun ensureServiceEnabled() {
        if (DataSyncManager.isDownloadingMenuShortcuts()) {
            this.statusLiveData().postValue(true)
        } else {
            DataSyncManager.downloadMenuShortcuts(getApplication())
        }
    }

    /**
     * Keyed by type 7, id and the current uid. Without an alias, the display text is the app name
     * with the category title appended directly. For example, app "Mail" with category 3, titled
     * "Compose" in node "1,3", shows "MailCompose".
     */
    fun toCustomDisplayCode(shortcut: CustomShortcut): DisplayCode {
        return DisplayCode()
            .setKey(
                DisplayCode.buildKey(
                    7,
                    "" + shortcut.id,
                    AccountManager.getUid()
                )
            )
            .setServiceId("" + shortcut.id)
            .setServiceType(7)
            .setPackageName(shortcut.package_name)
            .setCodeName(if (TextUtils.isEmpty(shortcut.alias)) shortcut.shortcut_name else shortcut.alias)
            .setDisplayText(if (TextUtils.isEmpty(shortcut.alias)) shortcut.app_name + getCategoryTitle(shortcut.category) else shortcut.alias)
            .setCategory(shortcut.category)
            .setIcon(shortcut.icon)
    }

    /**
     * Returns the drawable mapped for this type in init, or the default category icon for any
     * other type.
     */
    fun iconResFor(type: Int): Int {
        return iconResMap.getOrDefault(type, ResourceIds.ic_category_default)
    }

    /**
     * Keyed by type 4 and id with an empty third part. The display text falls back to the name
     * when txt is empty.
     */
    fun toDistributeDisplayCode(distribute: Distribute): DisplayCode {
        return DisplayCode()
            .setKey(DisplayCode.buildKey(4, "" + distribute.id, ""))
            .setServiceId("" + distribute.id)
            .setServiceType(4)
            .setPackageName(distribute.package_name)
            .setCodeName(distribute.name)
            .setDisplayText(if (TextUtils.isEmpty(distribute.txt)) distribute.name else distribute.txt)
            .setIcon(distribute.icon)
    }

    /**
     * Returns the state LiveData, which is set at construction and never null here.
     */
    fun statusLiveDataOrNull(): MutableLiveData<DisplayListState> {
        return this.stateLiveData
    }

    /**
     * The key uses process_id, while the service id is copied from the process's own serviceId
     * field.
     */
    fun toMarketDisplayCode(process: MarketProcess): DisplayCode {
        return DisplayCode()
            .setKey(DisplayCode.buildKey(10, "" + process.process_id, AccountManager.getUid()))
            .setServiceId(process.serviceId)
            .setServiceType(10)
            .setPackageName(process.packageName)
            .setCodeName(process.alias)
            .setDisplayText(process.alias)
            .setIcon(process.icon)
    }

    fun getDisplayCodes(): List<DisplayCode> {
        return this.menuShortcutDao.getCodesForUser()
    }

    /**
     * Keyed by type 1 and id with no uid. The name and display text use the same alias fallback as
     * toCustomDisplayCode.
     */
    fun toMenuDisplayCode(shortcut: MenuShortcut): DisplayCode {
        return DisplayCode()
            .setKey(DisplayCode.buildKey(1, "" + shortcut.id, null))
            .setServiceId("" + shortcut.id)
            .setServiceType(1)
            .setPackageName(shortcut.package_name)
            .setCodeName(if (TextUtils.isEmpty(shortcut.alias)) shortcut.shortcut_name else shortcut.alias)
            .setDisplayText(if (TextUtils.isEmpty(shortcut.alias)) shortcut.app_name + getCategoryTitle(shortcut.category) else shortcut.alias)
            .setCategory(shortcut.category)
            .setIcon(shortcut.icon)
    }

    fun getDisplayCodesLiveData(): MutableLiveData<List<DisplayCode>> {
        return this.displayCodesLiveData
    }

    /**
     * The picture's name fills the package name, code name and display text alike.
     */
    fun toPicDisplayCode(pic: MyselfPic): DisplayCode {
        return DisplayCode()
            .setKey(DisplayCode.buildKey(8, "" + pic.id, ""))
            .setServiceId("" + pic.id)
            .setServiceType(8)
            .setPackageName(pic.name)
            .setCodeName(pic.name)
            .setDisplayText(pic.name)
            .setIcon(pic.icon)
    }

    /**
     * Loads the tree on first use and returns null when the key is absent or the tree could not be
     * loaded.
     */
    fun findNode(key: String?): DisplayCodeTreeNode? {
        if (nodeMap == null) {
            this.loadDisplayCodeTree()
        }
        val map = nodeMap ?: return null
        return map.getOrDefault(key, null)
    }

    /**
     * Replaces a stored code in place. Equal keys are a no-op. The target key is rebuilt from the
     * old key's three parts, and a missing stored code returns silently. The replacement inherits
     * the old weight so it keeps its position. A null replacement throws at !!, which
     * handleAddIntent reports as a failed replace.
     */
    fun replaceDisplayCode(oldKey: String?, newKey: String?) {
        if (oldKey != null && oldKey == newKey) {
            return
        }
        val serviceType: Int = DisplayCode.getFirstKeyPartAsInt(oldKey)
        val serviceId: String? = DisplayCode.getSecondKeyPart(oldKey)
        val userId: String? = DisplayCode.getThirdKeyPart(oldKey)
        val targetKey: String? = DisplayCode.buildKey(serviceType, serviceId, userId)
        val existing: DisplayCode? = this.menuShortcutDao.getCode(targetKey)
        if (existing == null) {
            return
        }
        val replacement: DisplayCode? = this.resolveDisplayCode(newKey)
        replacement!!.weight = existing.weight
        this.menuShortcutDao.replaceCode(targetKey, replacement)
        this.reloadDisplayCodes().thenAccept { obj: Void? -> onReplaceDone(obj) }
    }

    /**
     * Created on first access with false and then reused.
     */
    fun statusLiveData(): MutableLiveData<Boolean> {
        if (statusLiveData == null) {
            statusLiveData = MutableLiveData<Boolean>(false)
        }
        return statusLiveData!!
    }

    /**
     * Each pair holds a code key and its new order value, and is passed to storage as given.
     */
    fun saveOrder(orderList: MutableList<Pair<String, Int>>) {
        this.menuShortcutDao.updateCodeOrders(orderList)
    }

    /**
     * Fixed limit enforced by handleAddIntent.
     */
    fun getMaxCount(): Int {
        return 20
    }

    fun setFirstAddFlag(first: Boolean) {
        prefsStore.putBoolean("first_add_display_code", first)
    }

    /**
     * The query runs on the calling thread, and the returned future is already complete.
     */
    fun queryMenuShortcuts(id: Int): CompletableFuture<List<MenuShortcut>> {
        val future = CompletableFuture<List<MenuShortcut>>()
        future.complete(menuShortcutDao.getMenuShortcutsByCategory(id))
        return future
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    fun setInitialized(init: Boolean): DisplayShortcutViewModel {
        initialized = init
        return this
    }

    fun queryMenuShortcutsByKey(
        id: Int,
        shortcut: String?,
        appName: String?
    ): CompletableFuture<List<MenuShortcut>> {
        val future = CompletableFuture<List<MenuShortcut>>()
        future.complete(menuShortcutDao.queryMenuShortcuts(id, shortcut, appName))
        return future
    }

    /**
     * Speaks the message through the main component when it is active; otherwise it shows a toast.
     */
    fun showMessage(context: Context?, message: String?) {
        if (TalkbackplusApplication.getMainComponentApi() != null
            && TalkbackplusApplication.getMainComponentApi().getState() == AssistantService.STATE_ACTIVE
        ) {
            TalkbackplusApplication.getMainComponentApi().announce(message)
        } else {
            ToastUtils.showText(context, message)
        }
    }

    fun getMenuShortcut(shortcutId: Long): MenuShortcut? {
        return menuShortcutDao.getMenuShortcut(shortcutId)
    }

    /**
     * Fetches the scanner setting and applies it when the future completes.
     */
    fun loadScannerSettings() {
        DataSyncManager.fetchScannerSetting(getApplication())
            .thenAccept { setting -> applyScannerSetting(setting) }
    }

    /**
     * Category titles come from tree nodes keyed "1,<category>". A missing node gives an empty
     * string, so the text it is appended to is unchanged.
     */
    fun getCategoryTitle(category: Int): String? {
        val node = findNode("1," + category)
        if (node == null) {
            return ""
        }
        return node.getTitle()
    }

    /**
     * Fire-and-forget: the server sync runs on the common pool, and nothing waits for it.
     */
    fun refreshDisplayCodes() {
        CompletableFuture.runAsync { syncMenuShortcuts() }
    }

    // Reads "key,value" lines from the raw resource once and caches them.
    fun getLabelMap(): MutableMap<String, String>? {
        if (labelMap == null) {
            try {
                getApplication<Application>().resources
                    .openRawResource(StyleRes.display_code_labels).use { input ->
                        Scanner(input, "utf-8").use { scanner ->
                            labelMap = HashMap()
                            while (scanner.hasNextLine()) {
                                val parts =
                                    scanner.nextLine().split(",".toRegex()).dropLastWhile { it.isEmpty() }
                                        .toTypedArray()
                                // Lines with fewer than two parts are skipped, parts after the
                                // second are ignored, and a repeated key keeps the last value.
                                if (parts.size > 1) {
                                    labelMap!!.put(parts[0].trim { it <= ' ' }, parts[1].trim { it <= ' ' })
                                }
                            }
                        }
                    }
            } catch (e: Exception) {
                // On failure a new empty map is returned instead of the cache.
                return HashMap()
            }
        }
        return labelMap
    }

    /**
     * Builds ActionKey strings from each stored code's service type and id, without a third part.
     */
    fun getDisplayKeys(): List<String?> {
        return this.getDisplayCodes().stream()
            .map<String?> { code -> toDisplayKey(code) }
            .collect(Collectors.toList())
    }

    /**
     * Builds the launcher set on first use, so the first call queries the package manager.
     */
    @Synchronized
    fun isLauncherPackage(packageName: String?): Boolean {
        if (this.launcherPackages == null) {
            this.refreshLauncherPackages()
        }
        return this.launcherPackages!!.contains(packageName)
    }

    fun isDisplayCodeInitialized(): Boolean {
        return this.prefsStore.getBoolean("init_display_code", false)
    }

    /**
     * Defaults to true until setFirstAddFlag(false) is stored after the first add.
     */
    fun isFirstAdd(): Boolean {
        return this.prefsStore.getBoolean("first_add_display_code", true)
    }

    fun hasAccount(): Boolean {
        return !TextUtils.isEmpty(AccountManager.getUid())
    }

    /**
     * Local flag read by ensureOrCheck. While it is false, construction starts a download.
     */
    fun isMenuDownloaded(): Boolean {
        return LocalConfigManager.getBoolean2("menu_shortcut_download", false)
    }

    fun isInitialized(): Boolean {
        return this.initialized
    }

    /**
     * Stops the app change receiver, then unregisters the update receiver and removes the
     * listener. Nulling broadcastHelper makes a repeated call skip that step.
     */
    public override fun onCleared() {
        super.onCleared()
        val receiver = this.shortcutReceiver
        if (receiver != null) {
            receiver.stop()
        }
        val helper = this.broadcastHelper
        if (helper != null) {
            helper.unregister()
            helper.removeListener(actionListener)
            this.broadcastHelper = null
        }
    }

    /**
     * Snapshot posted to stateLiveData. The setters return this so initDisplayCodes can build it
     * in one expression.
     */
    class DisplayListState {
        @JvmField
        var loaded = false
        @JvmField
        var displayCodes: List<DisplayCode>? = null

        fun getDisplayCodes(): List<DisplayCode>? {
            return displayCodes
        }

        fun isLoaded(): Boolean {
            return loaded
        }

        fun setDisplayCodes(displayCodes: List<DisplayCode>?): DisplayListState {
            this.displayCodes = displayCodes
            return this
        }

        fun setLoaded(loaded: Boolean): DisplayListState {
            this.loaded = loaded
            return this
        }
    }

    /**
     * Tree node filled by Gson from the display code resource. The parent key is assigned
     * afterwards by loadDisplayCodeTree, and exclude_function lists the filter modes under which
     * the node is hidden.
     */
    @ReflectModel
    class DisplayCodeTreeNode {
        private var key: String? = null
        private var parent: String? = null
        private var title: String? = null
        private var type: String? = null
        private var des: String? = null
        private var needLocation = false
        /**
         * Starts as an empty list, so a node built with the constructor has no children rather
         * than null.
         */
        private var children: MutableList<DisplayCodeTreeNode>? = ListUtils.emptyList()
        private var exclude_function: MutableList<Int>? = null

        fun getKey(): String? {
            return key
        }

        fun getParent(): String? {
            return parent
        }

        fun getTitle(): String? {
            return title
        }

        fun getType(): String? {
            return type
        }

        fun isNeedLocation(): Boolean {
            return needLocation
        }

        fun getChildren(): MutableList<DisplayCodeTreeNode>? {
            return children
        }

        fun getDes(): String? {
            return des
        }

        fun getExcludeFunction(): MutableList<Int>? {
            return exclude_function
        }

        fun setKey(key: String?): DisplayCodeTreeNode {
            this.key = key
            return this
        }

        fun setParent(parent: String?): DisplayCodeTreeNode {
            this.parent = parent
            return this
        }

        fun setTitle(title: String?): DisplayCodeTreeNode {
            this.title = title
            return this
        }

        fun setType(type: String?): DisplayCodeTreeNode {
            this.type = type
            return this
        }

        fun setNeedLocation(needLocation: Boolean): DisplayCodeTreeNode {
            this.needLocation = needLocation
            return this
        }

        fun setChildren(children: MutableList<DisplayCodeTreeNode>?): DisplayCodeTreeNode {
            this.children = children
            return this
        }

        fun setDes(des: String?): DisplayCodeTreeNode {
            this.des = des
            return this
        }

        fun setExcludeFunction(excludeFunction: MutableList<Int>?): DisplayCodeTreeNode {
            this.exclude_function = excludeFunction
            return this
        }
    }
}
