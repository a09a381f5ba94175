/*
 * Extracts values from the current screen into a stored variate, found by the page record's key.
 * The values come from matched accessibility nodes, from a recorded screen area read by screenshot
 * and OCR, or from every node with visible text. isReady picks the source from config.from. Each
 * path turns nodes or bitmaps into texts, numbers or images, and the submit methods load the
 * variate from environment.variateStore, then compose a save that replaces, prepends or appends.
 * Saves return CompletableFutures that awaitFuture polls every 100 ms while the step runs, with 5
 * or 10 second limits; number paths that span callbacks gather values in a shared list and a
 * Ref.BooleanRef flag before the final submit.
 */
package actions

import android.graphics.Bitmap
import android.graphics.Rect
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import app.accessibility2.AccessibilityHost
import app.automation.AccessibilityWaiter
import com.velsatro.rpa.model.ElementInfo
import com.velsatro.rpa.model.GNode
import com.velsatro.rpa.model.ShortcutPageRecord
import com.velsatro.rpa.model.selector.AbsoluteNodeSelector
import com.velsatro.rpa.model.selector.SelectorChain
import com.velsatro.rpa.variate.Variate
import app.params.ExtractConfig
import kotlin.jvm.internal.Ref
import norlalia.OcrTextBlock
import norlalia.TextDetector
import util.ListUtils
import app.api.FileVariateApi
import app.api.NumberVariateApi
import app.api.StringVariateApi
import app.api.VariateItem
import java.util.concurrent.CompletableFuture
import java.util.function.Function
import java.util.regex.Pattern

/**
 * Runs as a NodeFindAction step, so it can use the inherited findNode, findNodes and
 * scrollUntilMatched, and share the page record, environment and controller.
 */
class VariateExtractor(
    record: ShortcutPageRecord?,
    accessibilityHost: AccessibilityHost?,
    waiter: AccessibilityWaiter?,
    node: GNode?
) : NodeFindAction(record, accessibilityHost, waiter, node) {
    /**
     * Built once in init from the record passed to the constructor; every branch below reads its
     * from, strategy, type, writeType, multiValueType and multiValueIndex.
     */
    val config: ExtractConfig
    /**
     * Success mapping for image saves; it ignores the saved variate and resolves the chain to
     * true.
     */
    private fun onImageSaved(i: Variate): Boolean {
        return true
    }

    /**
     * Used inside exceptionally so that a failed image save resolves to false instead of
     * completing the future exceptionally.
     */
    private fun onImageSaveFailed(throwable: Throwable): Boolean {
        addLog("save variate fail")
        return false
    }

    private fun onNumbersSaved(i: Variate): Boolean {
        return true
    }

    /**
     * Only extractFromBitmap attaches this, for OCR number saves; node number saves use
     * onElementNumbersSaveFailed.
     */
    private fun onOcrNumbersSaveFailed(throwable: Throwable): Boolean {
        addLog("save variate fail")
        return false
    }

    private fun onTextSaved(i: Variate): Boolean {
        return true
    }

    private fun onOcrTextSaveFailed(throwable: Throwable): Boolean {
        addLog("save variate fail")
        return false
    }

    private fun onElementTextSaveFailed(throwable: Throwable): Boolean {
        addLog("save variate fail")
        return false
    }

    private fun onElementNumbersSaveFailed(throwable: Throwable): Boolean {
        addLog("save variate fail")
        return false
    }

    /**
     * Runs the whole extraction and reports its outcome: it fails with a log line when the key is
     * empty, when the step has no variates, or when no variate's key equals the key. Otherwise
     * config.from chooses node search (1), screen area (2) or all text (3). Any other value
     * returns false without a log.
     */
    override fun isReady(): Boolean {
            val k = pageRecord.useVariateKey
            if (TextUtils.isEmpty(k)) {
                addLog("variate key is empty")
                return false
            }
            val variates = this.variates
            if (variates == null || variates.isEmpty()) {
                addLog("variate list is empty")
                return false
            }
            // The first variate with an equal key wins, so a duplicate key later in the list is
            // never used.
            val variate =
                variates.firstOrNull { k == it.key }
            if (variate == null) {
                addLog("variate not found")
                return false
            }
            return if (config.from == 1) {
                extractFromNodeSearch(variate)
            } else if (config.from == 2) {
                extractFromArea(variate)
            } else if (config.from == 3) {
                extractFromAllText(variate)
            } else {
                false
            }
        }

    // write mode: 1 replaces the stored values, 2 inserts at the front, 3 appends.
    private fun matchControlNodes(
        rs: MutableList<Double>,
        found: Ref.BooleanRef,
        variate: Variate,
        nodes: List<ElementInfo>?,
        newNodes: List<ElementInfo>?
    ): Boolean {
        // Callback body for findNodes: nodes and newNodes are the two lists findNodes hands over,
        // and the Boolean goes back to it. Under writeType 1 it replaces with nodes when both
        // lists have equal size, else appends newNodes. Rs and found carry number results across
        // calls.
        var res = true
        var mode = 0
        var targetNodes: List<ElementInfo>? = null
        if (nodes != null && newNodes != null) {
            if (config.writeType == 1) {
                if (nodes.size == newNodes.size) {
                    mode = 1
                    targetNodes = nodes
                } else {
                    mode = 3
                    targetNodes = newNodes
                }
            } else if (config.writeType == 2) {
                mode = 2
                targetNodes = newNodes
            } else if (config.writeType == 3) {
                mode = 3
                targetNodes = newNodes
            }
            // A writeType outside 1 to 3 leaves mode at 0 and stops here without writing.
            if (mode == 0) {
                return false
            }
            if (targetNodes != null && !targetNodes.isEmpty()) {
                val elementPath = pageRecord.elementPath
                // The class path is built from elementPath entries from index 1 on, joined by "|",
                // and stops at the first null entry. Only target nodes whose ancestor class names,
                // joined the same way, give the same string are kept.
                if (config.isNeedSamePath && elementPath != null && elementPath.size > 1) {
                    val clsPath = StringBuilder()
                    for (i in 1 until elementPath.size) {
                        val item = elementPath[i] ?: break
                        if (i > 1) {
                            clsPath.append("|")
                        }
                        clsPath.append(item.className)
                    }
                    targetNodes = targetNodes.filter {
                        matchesClassPath(clsPath.toString(), it)
                    }
                }
                // Number extraction with multiValueType 1 or 3 collects into rs across calls. It
                // submits as soon as rs holds the wanted index, for example index 2 once three
                // numbers are in. Before that it returns true and leaves found set so the caller
                // can submit later.
                if (config.type == 2) {
                    rs.addAll(collectNumbersFromNodes(targetNodes))
                    found.element = true
                    // With multiValueType 2, found is set only while rs is still empty. In both
                    // cases the code falls through to dispatchExtract, which saves this call's
                    // numbers by mode.
                    if (config.multiValueType == 2) {
                        // select all.
                        if (rs.size != 0) {
                            found.element = false
                        }
                    } else {
                        var idx = 0
                        if (config.multiValueType == 3) {
                            idx = config.multiValueIndex
                        }
                        if (idx < rs.size) {
                            // stop
                            val future: CompletableFuture<Boolean> = submitNumbers(variate, rs.toDoubleArray(), config.writeType)
                            awaitFuture(future, (5 * 1000).toLong())
                            // clear the flag and end the loop.
                            found.element = false
                            return false
                        }
                        return true
                    }
                }
                // Text, image, and select-all number extraction save here, waiting up to 5 s; a
                // timeout or a false result makes this call return false.
                val future: CompletableFuture<Boolean> = dispatchExtract(variate, targetNodes, mode)
                if (!awaitFuture(future, (5 * 1000).toLong())) {
                    res = false
                }
            }
        }
        return res
    }

    private fun saveImageVariate(
        bitmapList: List<Bitmap>?,
        writeMode: Int,
        fileVariateApi: FileVariateApi
    ): CompletableFuture<Boolean> {
        // A variate with no items yet is treated as an empty array, so prepend and append still
        // work on the first save.
        val existsItem = fileVariateApi.getItems(environment.context) ?: arrayOf<VariateItem<*>>()
        val list: MutableList<VariateItem<*>> = ListUtils.newList()
        if (bitmapList != null) {
            for (b in bitmapList) {
                list.add(VariateItem(b))
            }
        }
        // A writeMode outside 1 to 3 leaves the items as they are, yet the variate is still saved.
        // A null bitmap list adds nothing, so replace mode then clears the variate.
        if (writeMode == 1) {
            // replace existing.
            fileVariateApi.setItems(list.toTypedArray())
        } else if (writeMode == 2) {
            // merge with order.
            val sets = ListUtils.newListFrom(
                *existsItem
            )
            sets.addAll(0, list)
            fileVariateApi.setItems(sets.toTypedArray())
        } else if (writeMode == 3) {
            val sets = ListUtils.newListFrom(
                *existsItem
            )
            sets.addAll(list)
            fileVariateApi.setItems(sets.toTypedArray())
        }
        return environment.variateStore.saveVariate(fileVariateApi)
            .thenApply { onImageSaved(it) }
    }

    /**
     * Keeps one value, all values or the value at an index according to config.multiValueType,
     * then merges by writeMode. Example: array [4, 7, 9] with index 1 gives [7]; index 5 gives
     * [0.0]. With existing [1, 2], mode 2 stores [7, 1, 2] and mode 3 stores [1, 2, 7].
     */
    private fun saveNumericVariate(
        array: DoubleArray?,
        writeMode: Int,
        numberVariateApi: NumberVariateApi
    ): CompletableFuture<Boolean> {
        val numbers = numberVariateApi.numbers
        val exists: DoubleArray
        exists = numbers ?: DoubleArray(0)
        val list: MutableList<Double> = ListUtils.newList()
        // Modes 1 and 3 always write exactly one value, with 0.0 standing in for an empty or short
        // array. Mode 2 writes nothing for a null array, and any other multiValueType writes no
        // new values.
        if (config.multiValueType == 1) {
            if (array == null || array.size <= 0) {
                list.add(0.0)
            } else {
                list.add(array[0])
            }
        } else if (config.multiValueType == 2) {
            if (array != null) {
                for (i in array) {
                    list.add(i)
                }
            }
        } else if (config.multiValueType == 3) {
            val idx = config.multiValueIndex
            if (array == null || idx >= array.size || idx <= -1) {
                list.add(0.0)
            } else {
                list.add(array[idx])
            }
        }
        if (writeMode == 1) {
            numberVariateApi.setNumbers(list.toDoubleArray())
        } else if (writeMode == 2) {
            val sets = ListUtils.newList<Double>()
            sets.addAll(list)
            for (n in exists) {
                sets.add(n)
            }
            numberVariateApi.setNumbers(sets.toDoubleArray())
        } else if (writeMode == 3) {
            val sets: MutableList<Double> = ListUtils.newList()
            for (n in exists) {
                sets.add(n)
            }
            sets.addAll(list)
            numberVariateApi.setNumbers(sets.toDoubleArray())
        }
        return environment.variateStore.saveVariate(
            numberVariateApi
        )
            .thenApply { numbers -> onNumbersSaved(numbers) }
    }

    /**
     * Same merge rules as the number save, keyed by strategy: 1 replaces (a null list clears), 2
     * puts data before the stored strings, 3 after them. An empty or null list leaves 2 and 3
     * unchanged.
     */
    private fun saveTextVariate(strategy: Int, data: List<String>?, stringVariateApi: StringVariateApi): CompletableFuture<Boolean> {
        val strings = stringVariateApi.strings ?: arrayOf<String>()
        if (strategy == 1) {
            stringVariateApi.setStrings(
                if (data != null) data.toTypedArray<String>() else arrayOf<String>()
            )
        } else if (strategy == 2) {
            val dataList = ListUtils.newListFrom(*strings)
            if (data != null && data.size > 0) {
                dataList.addAll(0, data)
            }
            stringVariateApi.setStrings(dataList.toTypedArray())
        } else if (strategy == 3) {
            val dataList = ListUtils.newListFrom(*strings)
            if (data != null && data.size > 0) {
                dataList.addAll(data)
            }
            stringVariateApi.setStrings(dataList.toTypedArray())
        }
        return environment.variateStore.saveVariate(
            stringVariateApi
        ).thenApply { data -> onTextSaved(data) }
    }

    fun getNodeText(node: ElementInfo): String {
        return node.text
    }

    /**
     * Takes each node's text nodes, sorts them top to bottom then left to right, and pulls every
     * number out of their texts in that order. Example: texts "Total -12.5" and "x 3e2" give
     * [-12.5, 300.0].
     */
    fun collectNumbersFromNodes(infos: List<ElementInfo>?): List<Double> {
        if (infos == null || infos.size == 0) {
            return ListUtils.newList()
        }
        val list = ListUtils.newList<ElementInfo>()
        for (info in infos) {
            info.allTextNodes.let { list.addAll(it) }
        }
        list.sortWith { first: ElementInfo, second: ElementInfo -> compareTextNodesByPosition(first, second) }
        val arrays: MutableList<Double> = ListUtils.newList()
        if (list.size == 0) {
            return arrays
        }
        val pattern = Pattern.compile("-?\\d+(\\.\\d+)?([eE]-?\\d+)?")
        for (info in list) {
            val text = info.text
            if (TextUtils.isEmpty(text)) {
                continue
            }
            val matcher = pattern.matcher(text)
            while (matcher.find()) {
                val n = matcher.group()
                try {
                    val d = n.toDouble()
                    arrays.add(d)
                } catch (_: Exception) {
                }
            }
        }
        return arrays
    }

    /**
     * Joins the OCR texts with newlines before matching, so numbers from separate blocks stay
     * apart: blocks "12" and "34" give [12.0, 34.0], not [1234.0].
     */
    fun recognizeNumbers(bitmap: Bitmap?): List<Double> {
        val texts = recognizeTexts(bitmap)
        val sb = StringBuilder()
        for (i in texts.indices) {
            val t = texts[i]
            if (i > 0) {
                sb.append("\n")
            }
            sb.append(t)
        }
        val content = sb.toString()
        if (TextUtils.isEmpty(content)) {
            return ListUtils.newList()
        }
        val pattern = Pattern.compile("-?\\d+(\\.\\d+)?([eE]-?\\d+)?")
        val matcher = pattern.matcher(content)
        val arrays: MutableList<Double> = ListUtils.newList()
        while (matcher.find()) {
            val n = matcher.group()
            try {
                val d = n.toDouble()
                arrays.add(d)
            } catch (_: Exception) {
            }
        }
        return arrays
    }

    /**
     * With no converter set, or no result, this returns an empty list. Blocks lacking text or
     * bounds are dropped and the rest are read top to bottom, then left to right.
     */
    fun recognizeTexts(bitmap: Bitmap?): List<String> {
        val result = converter?.detect(bitmap)
        if (result == null) {
            return ListUtils.newList()
        }
        val list: MutableList<String> = ListUtils.newList()
        if (result.regions != null) {
            val blocks = result.regions.filter {
                hasTextAndBounds(it)
            }
                .sortedWith { first, second ->
                    compareBlocksByPosition(
                        first,
                        second
                    )
                }
            for (i in blocks.indices) {
                val block = blocks[i]
                block.text?.let { list.add(it) }
            }
        }
        return list
    }

    // wait future to finish
    // return true if get result. return false on timeout or when the step stops running.
    fun awaitFuture(future: CompletableFuture<Boolean>?, timeout: Long): Boolean {
        // An already completed future is read at once, before the loop. Otherwise the loop checks
        // every 100 ms until the timeout passes or isRunning turns false, so a 5000 ms limit
        // allows about 50 checks. It suspends the controller whenever it finds it resumed.
        if (future == null) {
            return false
        }
        val startTime = System.currentTimeMillis()
        if (future.isDone()) {
            return future.getNow(false)
        }
        while ((System.currentTimeMillis() - startTime) < timeout && isRunning) {
            if (controller.isResumed()) {
                controller.suspend()
            }
            if (future.isDone()) {
                // An exceptionally completed future counts as false here, not as a thrown error.
                return try {
                    future.getNow(false)
                } catch (_: Exception) {
                    false
                }
            } else {
                controller.sleepQuietly(100)
            }
        }
        return false
    }

    /**
     * Returns a new bitmap cut from source, or null when the source is null.
     */
    fun cropBitmap(source: Bitmap?, rect: Rect): Bitmap? {
        if (source == null) {
            return null
        }
        var src = source
        // A HARDWARE bitmap is first copied to a mutable ARGB_8888 bitmap, and the cut is taken
        // from that copy.
        if (src.getConfig() == Bitmap.Config.HARDWARE) {
            src = src.copy(Bitmap.Config.ARGB_8888, true)
        }
        // Only the part of rect that lies inside the source is cut; a rect wholly outside it
        // gives null.
        val visible = Rect(rect)
        // Example: a 100x100 source with rect (80, 80, 150, 150) is clipped to (80, 80, 100, 100)
        // and gives a 20x20 bitmap.
        if (!visible.intersect(0, 0, src.width, src.height)) {
            return null
        }
        val width = visible.width()
        val height = visible.height()
        return Bitmap.createBitmap(src, visible.left, visible.top, width, height)
    }

    /**
     * One screenshot serves all nodes, each cropped to its bounds. Nodes whose bounds lie off
     * screen are left out, so the list can be shorter than nodes. A failed screenshot gives null.
     */
    fun cropBitmapsOfNodes(nodes: List<ElementInfo>): List<Bitmap>? {
        val bitmapA = takeScreenshot()
        if (bitmapA == null) {
            return null
        }
        val list: MutableList<Bitmap> = ListUtils.newList()
        for (node in nodes) {
            val rect = node.bounds.toGraphicsRect()
            val bitmap = cropBitmap(bitmapA, rect)
            if (bitmap != null) {
                list.add(bitmap)
            }
        }
        return list
    }

    /**
     * Adds a new selector chain to the page record on every call: one AbsoluteNodeSelector
     * matching any text with a non-space character. The graph is then replaced with a single node
     * pointing at that chain, so findNode searches for it. All matching node texts are saved as
     * separate strings.
     */
    fun extractFromAllText(variate: Variate): Boolean {
        // check chain
        if (!pageRecord.isChainConfLoaded) {
            // Loading first keeps the stored chains in place before a new one is added to the
            // list.
            pageRecord.loadSelectorConf()
        }
        val nodeSelector = AbsoluteNodeSelector()
        nodeSelector.textMatters = true
        nodeSelector.textReg = Pattern.compile("\\S+")
        val chain = SelectorChain()
        chain.identifier = System.currentTimeMillis()
        chain.selectors.add(nodeSelector)
        pageRecord.addSelectorChain(chain)
        val node = GNode()
        // The chain was just appended, so the last index is its index.
        node.dataIndex = pageRecord.selectorChainList.size - 1
        pageRecord.setGraph(ListUtils.newListFrom(node))
        val result = findNode()
        if (!result.isSuccess) {
            return false
        }
        val nodes = result.resultNodes ?: ListUtils.newList()
        val future = submitTexts(
            variate,
            nodes.map { getNodeText(it) }, config.writeType
        )
        // extract
        val startTime = System.currentTimeMillis()
        // A custom wait of up to 10 s. Unlike awaitFuture, it suspends the controller only when
        // this step is enabled, and it swallows an exception from the future, leaving res false.
        var res = future.getNow(false)
        while (!res && (System.currentTimeMillis() - startTime) < (10 * 1000) && isRunning) {
            if (controller.isResumed() && isEnabled) {
                // pause this step when sub controller is resumed.
                controller.suspend()
            }
            if (future.isDone()) {
                try {
                    res = future.getNow(false)
                } catch (_: Exception) {
                }
                break
            } else {
                controller.sleepQuietly(100)
            }
        }
        return res
    }

    /**
     * Reads the recorded "select_area" points, scales them from the recorded screen size to the
     * real display size, and crops screenshots to the rectangle from point 0 to point 3. Example:
     * recorded 1080x1920 on a 1440x2560 display maps point (540, 960) to (720, 1280).
     */
    fun extractFromArea(variate: Variate): Boolean {
        val area = pageRecord.getArea("select_area")
        if (area == null || area.size < 4) {
            addLog("area data error")
            return false
        }
        val wm = environment.context.getSystemService(WindowManager::class.java)
        val dm = DisplayMetrics()
        // getRealMetrics includes system bars, so the scale uses the full physical screen.
        wm!!.defaultDisplay.getRealMetrics(dm)
        val pixelWidth = dm.widthPixels
        val pixelHeight = dm.heightPixels
        val recordScreenWidth = pageRecord.screenWidth
        val recordScreenHeight = pageRecord.screenHeight
        val rPoints: Array<FloatArray?> = arrayOfNulls<FloatArray>(4)
        for (i in 0..3) {
            val p = area[i]
            val f = FloatArray(2)
            f[0] = (p[0] * pixelWidth) / recordScreenWidth
            f[1] = (p[1] * pixelHeight) / recordScreenHeight
            rPoints[i] = f
        }
        val cropArea = Rect(
            rPoints[0]!![0].toInt(),
            rPoints[0]!![1].toInt(),
            rPoints[3]!![0].toInt(),
            rPoints[3]!![1].toInt()
        )
        // When the page needs scrolling, the callback runs once per scrolled screen. It returns
        // false to stop scrolling and true to go on.
        if (pageRecord.needScroll()) {
            // take screenshot when scrolled.
            try {
                val found = Ref.BooleanRef()
                val numberList: MutableList<Double> = ListUtils.newList()
                scrollUntilMatched(object : Function<AccessibilityNodeInfo, Boolean> {
                    // Counts successful writes across callback calls. Under writeType 1 the first
                    // screen replaces the variate and later screens append, so all pages end up
                    // stored.
                    var writeTime: Int = 0
                    override fun apply(info: AccessibilityNodeInfo): Boolean {
                        val mode: Int
                        if (config.writeType == 1) {
                            mode = if (writeTime > 0) 3 else 1
                        } else if (config.writeType == 2) {
                            mode = 2
                        } else if (config.writeType == 3) {
                            mode = 3
                        } else {
                            mode = 0
                        }
                        val screenshot =
                            takeScreenshot()
                        val bitmap =
                            cropBitmap(screenshot, cropArea)
                        var future = CompletableFuture<Boolean>()
                        if (config.type == 2) {
                            if (config.multiValueType == 2) {
                                future = submitNumbers(variate, recognizeNumbers(bitmap).toDoubleArray(), mode)
                            } else {
                                // For one value or a value at an index, numbers pile up in
                                // numberList across screens. Once the index exists, they are
                                // submitted and scrolling stops with found cleared. Until then the
                                // future is completed as true so scrolling goes on.
                                var idx = 0
                                if (config.multiValueType == 3) {
                                    idx = config.multiValueIndex
                                }
                                numberList.addAll(recognizeNumbers(bitmap))
                                found.element = true
                                if (idx < numberList.size) {
                                    // enough numbers collected, submit them.
                                    future = submitNumbers(
                                        variate,
                                        numberList.toDoubleArray(), config.writeType
                                    )
                                    awaitFuture(future, (5 * 1000).toLong())
                                    found.element = false
                                    // clear the flag and end the loop.
                                    return false
                                } else {
                                    future.complete(true)
                                }
                            }
                        } else if (config.type == 1) {
                            // Text and image results are saved per screen with the mode chosen
                            // above; a null crop becomes a one-element list holding null.
                            future = submitTexts(variate, recognizeTexts(bitmap), mode)
                        } else if (config.type == 3) {
                            future = submitImages(variate, ListUtils.newListFrom(bitmap), mode)
                        } else {
                            addLog("extract type not support")
                            future.complete(false)
                        }
                        if (!awaitFuture(future, (5 * 1000).toLong())) {
                            return false
                        }
                        writeTime += 1
                        return true
                    }
                })
                // Found is still set only if scrolling ended before the wanted index appeared. The
                // single value at idx is then submitted, or 0.0 when the list is too short.
                if (found.element) {
                    var idx = 0
                    if (config.multiValueType == 3) {
                        idx = config.multiValueIndex
                    }
                    // merge data and submit.
                    val d = if (idx < numberList.size) doubleArrayOf(
                        numberList.get(
                            idx
                        )
                    ) else doubleArrayOf(0.0)
                    return awaitFuture(submitNumbers(variate, d, config.writeType), (5 * 1000).toLong())
                }
            } catch (e: Exception) {
                addLog("extract from screenshot fail, " + e.message)
                return false
            }
            return true
        } else {
            // take screenshot directly.
            val screenshot = takeScreenshot()
            val bitmap =
                cropBitmap(screenshot, cropArea)
            // Without scrolling, one screenshot is cropped and handed to extractFromBitmap, which
            // logs and fails on a null crop.
            return extractFromBitmap(variate, bitmap, config.writeType)
        }
    }

    /**
     * Marks the node for a find action, then follows config.strategy. Strategy 1 runs a separate
     * NodeFindAction and extracts from the first matched node only, waiting up to 10 s. Strategy 2
     * walks node lists through findNodes and matchControlNodes.
     */
    fun extractFromNodeSearch(variate: Variate): Boolean {
        node?.setAction(ShortcutPageRecord.ACTION_FIND)
        if (config.strategy == 1) {
            val subRunRequest = NodeFindAction(
                pageRecord,
                environment,
                controller,
                node
            )
            // The sub-action shares this step's runtime and running flag, so stopping the step
            // also stops its search.
            subRunRequest.setRuntime(runtime)
            subRunRequest.setRunning(isRunning)
            val result = subRunRequest.findNode()
            if (result != null && result.isSuccess) {
                val nodes = result.resultNodes
                if (nodes == null || nodes.isEmpty()) {
                    return false
                }
                val future: CompletableFuture<Boolean> = dispatchExtract(variate, ListUtils.newListFrom(nodes[0]), config.writeType)
                return awaitFuture(future, (10 * 1000).toLong())
            } else {
                return false
            }
        } else if (config.strategy == 2) {
            try {
                val found = Ref.BooleanRef()
                val numberList: MutableList<Double> = ListUtils.newList()
                findNodes { nodes, newNodes ->
                    matchControlNodes(
                        numberList,
                        found,
                        variate,
                        nodes,
                        newNodes
                    )
                }
                // Found still set means matchControlNodes never reached the wanted index. A
                // reachable index submits the list; otherwise an empty array is submitted, which
                // under multiValueType 1 or 3 stores 0.0.
                if (found.element) {
                    var idx = 0
                    if (config.multiValueType == 3) {
                        idx = config.multiValueIndex
                    }
                    if (idx > -1 && idx < numberList.size) {
                        // merge data and submit.
                        val future: CompletableFuture<Boolean> = submitNumbers(variate, numberList.toDoubleArray(), config.writeType)
                        awaitFuture(future, (5 * 1000).toLong())
                        return true
                    } else {
                        // clear data not found.
                        val future: CompletableFuture<Boolean> = submitNumbers(variate, doubleArrayOf(), config.writeType)
                        awaitFuture(future, (5 * 1000).toLong())
                    }
                }
            } catch (e: Exception) {
                addLog("extract from control fail, " + e.message)
                return false
            }
            return true
        } else {
            addLog("unknown extract strategy")
        }
        return false
    }

    /**
     * Collects class names from the node's parent upward to the root, joined by "|" with the
     * nearest parent first, and compares the result with clsPath. The node itself is not part of
     * the path. After more than 31 ancestors it returns true without comparing.
     */
    private fun matchesClassPath(clsPath: String, n: ElementInfo?): Boolean {
        val path = StringBuilder()
        var lp = n
        var i = 0
        while (lp != null && lp!!.getParent().also {
                lp = it
            } != null) {
            if (i > 0) {
                path.append("|")
            }
            path.append(lp!!.className)
            if (i > 30) {
                // too deep.
                return true
            }
            i++
        }
        return clsPath == path.toString()
    }

    /**
     * Loads the number variate for this record index and text, then chains the save so the
     * returned future completes only after the store has saved.
     */
    fun submitNumbers(variate: Variate, numbers: DoubleArray, writeMode: Int): CompletableFuture<Boolean> {
        return environment.variateStore.loadNumberVariate(recordIndex, recordText, variate)
            .thenCompose { numberVariateApi: NumberVariateApi -> saveNumericVariate(numbers, writeMode, numberVariateApi) }
    }

    fun submitTexts(variate: Variate, data: List<String>, writeMode: Int): CompletableFuture<Boolean> {
        return environment.variateStore.loadStringVariate(recordIndex, recordText, variate).thenCompose {
            saveTextVariate(writeMode, data, it)
        }
    }

    /**
     * loadAsB takes an array of variates and returns the loaded items in the same order; only the
     * first is used.
     */
    fun submitImages(variate: Variate, data: List<Bitmap>?, writeMode: Int): CompletableFuture<Boolean> {
        return environment.variateStore.loadAsB(recordIndex, recordText, arrayOf(variate)).thenCompose {
            saveImageVariate(data, writeMode, it[0])
        }
    }

    /**
     * Runs OCR or image capture on an already cropped bitmap and waits up to 10 s. Text needs
     * variate.type 2 and numbers need variate.type 1; unlike dispatchExtract, images are saved
     * without a type check.
     */
    fun extractFromBitmap(
        variate: Variate,
        bitmap: Bitmap?,
        writeMode: Int
    ): Boolean {
        // Left incomplete only until one branch replaces or completes it; an unknown type
        // completes it as false.
        var future = CompletableFuture<Boolean>()
        if (bitmap == null) {
            addLog("bitmap invalid")
            return false
        }
        if (config.type == 3) {
            // extract image
            future = submitImages(variate, ListUtils.newListFrom(bitmap), writeMode)
        } else if (config.type == 1) {
            if (variate.type != 2) {
                addLog("variate type not match")
                return false
            }
            future = submitTexts(variate, recognizeTexts(bitmap), writeMode)
                .exceptionally {
                    onOcrTextSaveFailed(it)
                }
        } else if (config.type == 2) {
            if (variate.type != 1) {
                addLog("variate type not match")
                return false
            }
            future = submitNumbers(
                variate,
                recognizeNumbers(bitmap).toDoubleArray(),
                writeMode
            ).exceptionally {
                onOcrNumbersSaveFailed(it)
            }
        } else {
            addLog("extract type not support")
            future.complete(false)
        }
        val hasResult = awaitFuture(future, (10 * 1000).toLong())
        if (!hasResult) {
            return false
        }
        return hasResult
    }

    /**
     * Checks that the variate's type fits config.type before extracting: text needs 2, numbers 1,
     * images 16. A mismatch or an unknown type gives an already completed false future instead of
     * throwing.
     */
    fun dispatchExtract(variate: Variate, nodes: List<ElementInfo>?, writeMode: Int): CompletableFuture<Boolean> {
        if (config.type == 1) {
            if (variate.type != 2) {
                addLog("variate type not match")
                return CompletableFuture.completedFuture(false)
            }
            return extractTextFromNodes(variate, nodes, writeMode)
        } else if (config.type == 2) {
            if (variate.type != 1) {
                addLog("variate type not match")
                return CompletableFuture.completedFuture(false)
            }
            return extractNumbersFromNodes(variate, nodes, writeMode)
        } else if (config.type == 3) {
            if (variate.type != 16) {
                addLog("variate type not match")
                return CompletableFuture.completedFuture(false)
            }
            return extractImages(variate, nodes, writeMode)
        } else {
            addLog("extract type not support")
            return CompletableFuture.completedFuture(false)
        }
    }

    /**
     * All text nodes of all given nodes are sorted by position and joined with newlines into one
     * string, saved as a single entry. An empty or null list writes nothing and counts as success.
     */
    fun extractTextFromNodes(
        variate: Variate,
        nodes: List<ElementInfo>?,
        writeMode: Int
    ): CompletableFuture<Boolean> {
        val future: CompletableFuture<Boolean>
        if (nodes == null || nodes.isEmpty()) {
            future = CompletableFuture.completedFuture(true)
        } else {
            val list = ListUtils.newList<ElementInfo>()
            for (node in nodes) {
                node.allTextNodes.let { list.addAll(it) }
            }
            list.sortWith { first: ElementInfo, second: ElementInfo -> compareNodesByPosition(first, second) }
            val sb = StringBuilder()
            for (i in list.indices) {
                val n = list[i]
                if (i > 0) {
                    sb.append("\n")
                }
                sb.append(n.text)
            }
            future =
                submitTexts(variate, ListUtils.newListFrom(sb.toString()), writeMode)
                    .exceptionally { onElementTextSaveFailed(it) }
        }
        return future
    }

    /**
     * Null or empty nodes still go through the save, with an empty array; under multiValueType 1
     * or 3 that stores 0.0.
     */
    fun extractNumbersFromNodes(
        variate: Variate,
        nodes: List<ElementInfo>?,
        writeMode: Int
    ): CompletableFuture<Boolean> {
        val numbers = collectNumbersFromNodes(nodes)
        return submitNumbers(variate, numbers.toDoubleArray(), writeMode)
            .exceptionally { onElementNumbersSaveFailed(it) }
    }

    /**
     * Empty or null nodes write nothing and count as success. A failed screenshot passes null on,
     * which saveImageVariate treats as no images.
     */
    fun extractImages(variate: Variate, nodes: List<ElementInfo>?, writeMode: Int): CompletableFuture<Boolean> {
        val future: CompletableFuture<Boolean>
        if (nodes == null || nodes.isEmpty()) {
            future = CompletableFuture.completedFuture(true)
        } else {
            future = submitImages(variate, cropBitmapsOfNodes(nodes), writeMode)
                .exceptionally { onImageSaveFailed(it) }
        }
        return future
    }

    companion object {
        /** The OCR of text and number extraction: app.shortcut.RpaManager's converter, which
         *  RpaManager hands on here whenever it is set; while none is set, OCR finds no text. */
        @JvmField
        var converter: TextDetector? = null

        /**
         * Orders by top edge, then by left edge on a tie. Example: (top 10, left 50) against (top
         * 10, left 20) gives 30, so the second comes first. Different tops give only -1 or 1,
         * never the distance.
         */
        private fun compareNodesByPosition(first: ElementInfo, second: ElementInfo): Int {
            val ra = first.bounds
            val rb = second.bounds
            if (ra.top - rb.top < 0) {
                return -1
            }
            if (ra.top == (rb.top)) {
                return ra.left - rb.left
            }
            return 1
        }

        /**
         * Same ordering as compareNodesByPosition; collectNumbersFromNodes uses this one to order
         * the text nodes whose numbers it reads.
         */
        private fun compareTextNodesByPosition(first: ElementInfo, second: ElementInfo): Int {
            val ra = first.bounds
            val rb = second.bounds
            if (ra.top - rb.top < 0) {
                return -1
            }
            if (ra.top == (rb.top)) {
                return ra.left - rb.left
            }
            return 1
        }

        /**
         * Filter for OCR blocks; compareBlocksByPosition reads bounds without null checks, so only
         * blocks that pass here are sorted.
         */
        private fun hasTextAndBounds(it: OcrTextBlock?): Boolean {
            return it != null && it.text != null && it.bounds != null
        }

        /**
         * Same top-then-left order as the node comparators, applied to OCR block bounds.
         */
        private fun compareBlocksByPosition(first: OcrTextBlock, second: OcrTextBlock): Int {
            if (first.bounds.top - second.bounds.top < 0) {
                return -1
            }
            if (first.bounds.top == (second.bounds.top)) {
                return first.bounds.left - second.bounds.left
            }
            return 1
        }
    }

    init {
        // Config is derived from the record argument given to the constructor.
        config = ExtractConfig(record)
    }
}
