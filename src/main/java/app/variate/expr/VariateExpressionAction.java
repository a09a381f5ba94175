/*
 * Runs one automation step that rewrites a stored variate chosen by the page record, using a
 * CompareConfig read from that same record. isReady picks a path from the config's value source:
 * arithmetic over number variates, a value typed by the user into a dialog overlay, a list
 * operation through dispatchVariate, or text built for string, date or time variates. The paths
 * load the variate from the environment's variate store, write new values into the loaded object
 * and save it back, and the boolean methods wait on those futures with join. Expression parts of
 * type 2 name other variates whose element at each loop index is spliced into a template;
 * evaluateExpression parses that template for numbers, and string paths keep it as text.
 */
package app.variate.expr;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.velsatro.rpa.model.ExpressionInfo;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.rpa.overlay.DialogOverlay;
import com.velsatro.rpa.variate.Variate;

import app.accessibility2.AccessibilityHost;

import util.ListUtils;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import app.automation.AccessibilityWaiter;

import actions.AutomationTask;

import app.params.CompareConfig;

import app.overlay.CustomToast;

import app.api.DateVariateApi;
import app.api.VariateResult;
import app.api.VariateItem;
import app.api.NumberVariateApi;
import app.api.StringVariateApi;
import app.api.TimeVariateValue;
import app.api.FileVariateApi;

/**
 * Blocking task: each public boolean entry point waits for its store futures with join before
 * returning, and false covers a wrong type, a missing variate, a failed load or save, or a
 * cancelled prompt.
 */
public class VariateExpressionAction extends AutomationTask {

    /**
     * Settings taken from the page record: value source, operation code, loop mode and count,
     * expression list and dialog title; assigned once in the constructor and public.
     */
    public CompareConfig config;

    public VariateExpressionAction(ShortcutPageRecord pageRecord,
                                   AccessibilityHost env,
                                   AccessibilityWaiter waiter,
                                   GNode node) {
        super(pageRecord, env, waiter, node);
        // Built after super so it reads the same page record the task was given.
        this.config = new CompareConfig(pageRecord);
    }

    @Override
    public boolean isReady() {
        // The target is found by the page record's variate key; a missing key ends the step with
        // false before any store access.
        Variate useVariate = findVariate(getPageRecord().getUseVariateKey());
        if (useVariate == null) {
            addLog("variate not found");
            return false;
        }
        // Any exception from the chosen path, including join on a future that a compute helper
        // completed exceptionally (join throws CompletionException), becomes false instead of
        // escaping.
        try{
            int valueFrom = config.getValueFrom();
            // Value source codes: 1 evaluates one number, 2 asks the user, 3 runs a list
            // operation, 4 sets a date or time from expression text, 5 builds one string. Any
            // other code falls through to false.
            switch (valueFrom) {
                case 1:
                    return updateNumberVariate(useVariate, false);
                case 2:
                    return promptForInput(useVariate);
                case 3:
                    return dispatchVariate(useVariate);
                case 4:
                    return updateDateTimeVariate(useVariate, false);
                case 5:
                    return updateStringVariate(useVariate, config.getExpressions(),false);
            }
        }catch (Exception e){
            return false;
        }

        return false;
    }

    /**
     * Operation codes 1 to 4 prepend, append, drop the first or drop the last element; 5 to 7
     * recompute the whole variate with variationLoop true so the result can hold many elements,
     * sized by the loop mode. Unknown codes return false without touching the store.
     */
    public final boolean dispatchVariate(Variate useVariate){
        switch (config.getVariateOperation()){
            case 1:
                return prependValues(useVariate);
            case 2:
                return appendValues(useVariate);
            case 3:
                return removeFirstValue(useVariate);
            case 4:
                return removeLastValue(useVariate);
            case 5:
                return updateNumberVariate(useVariate, true);
            case 6:
                return updateStringVariate(useVariate, config.getExpressions(), true);
            case 7:
                return updateDateTimeVariate(useVariate, true);
        }
        return false;
    }
    /**
     * Only type 1 variates qualify. The current size is passed on so loop mode 3 can produce as
     * many elements as the variate already holds.
     */
    public final boolean updateNumberVariate(Variate useVariate, boolean variationLoop) {
        if (useVariate.getType() != 1) {
            addLog("variate type error");
            return false;
        }
        // Loaded first so its size is known; the loaded object is then overwritten in full and
        // saved.
        NumberVariateApi variate = getEnvironment().getVariateStore().loadNumberVariate(getRecordIndex(), getRecordText(), useVariate).join();
        double[] values;
        // join rethrows if an expression failed, which reaches the catch in isReady.
        Double[] result = computeNumberValues(variate.getSize(), variationLoop).join();
        // Unboxes Double[] into double[]; a null or empty result falls back to a single 0.0 so at
        // least one value is stored.
        if(result != null && result.length > 0 ) {
            values = new double[result.length];
            for (int i = 0; i< result.length; i++) {
                values[i] = result[i];
            }
        }else {
            values = new double[]{0.0};
        }
        variate.setNumbers(values);

        // A failed save becomes false here, whereas the string path lets the save exception reach
        // its caller.
        try {
            getEnvironment().getVariateStore().saveNumberVariate(variate).join();
        }catch (Exception e){
            return false;
        }


        return true;

    }

    public final boolean updateStringVariate(Variate useVariate,List<ExpressionInfo> info, boolean variationLoop) {
        // Only type 2 variates qualify; other types return false without a log entry.
        if (useVariate.getType() != 2) {
            return false;
        }

        StringVariateApi variate = getEnvironment().getVariateStore().loadStringVariate(getRecordIndex(), getRecordText(), useVariate).join();
        // With variationLoop false this yields one concatenated string; with it true, one string
        // per loop index.
        String[] result = computeStringValues(variate.getSize(), variationLoop).join();
        String[] values;

        // An empty expression list yields an empty array from computeStringValues, which is
        // replaced by one empty string so the variate keeps one element.
        if(result != null && result.length > 0 ) {
            values = new String[result.length];
            for (int i = 0; i< result.length; i++) {
                values[i] = result[i];
            }
        }else {
            values = new String[]{""};
        }
        variate.setStrings(values);
        // Save failures are not caught here; the join exception goes to the caller, and from
        // isReady it becomes false.
        getEnvironment().getVariateStore().saveStringVariate(variate).join();

        return true;
    }

    public final boolean removeFirstValue(Variate useVariate) {
        // Drops index 0 and shifts the rest down for whichever concrete kind the store returns. An
        // already empty variate counts as success and nothing is saved.
        VariateResult variate = getEnvironment().getVariateStore().loadVariate(getRecordIndex(), getRecordText(), useVariate).join();
        if (variate.getSize() == 0) {
            return true;
        }

        if (variate instanceof NumberVariateApi) {
            NumberVariateApi numberVariate = (NumberVariateApi) variate;
            // Example: numbers [4,5,6] are copied from index 1 into a length-2 array, giving
            // [5,6].
            double[] values = new double[numberVariate.getSize()-1];
            System.arraycopy(numberVariate.getNumbers(), 1, values, 0, values.length);
            numberVariate.setNumbers(values);
        } else if (variate instanceof StringVariateApi) {
            StringVariateApi stringVariate = (StringVariateApi) variate;
            String[] values = new String[stringVariate.getSize()-1];
            System.arraycopy(stringVariate.getStrings(), 1, values, 0, values.length);
            stringVariate.setStrings(values);
        } else if (variate instanceof DateVariateApi) {
            DateVariateApi dateVariate = (DateVariateApi) variate;
            LocalDate[] values = new LocalDate[dateVariate.getSize()-1];
            System.arraycopy(dateVariate.getDates(), 1, values, 0, values.length);
            dateVariate.setDates(values);
        } else if (variate instanceof TimeVariateValue) {
            TimeVariateValue timeVariate = (TimeVariateValue) variate;
            LocalTime[] values = new LocalTime[timeVariate.getSize()-1];
            System.arraycopy(timeVariate.getTimes(), 1, values, 0, values.length);
            timeVariate.setTimes(values);
        } else if (variate instanceof FileVariateApi) {
            FileVariateApi fileVariate = (FileVariateApi) variate;
            // File variates read their items through the environment's file source and check that
            // array's length themselves; if it is empty, the variate is saved unchanged.
            VariateItem[] items = fileVariate.getItems(getEnvironment().getFileSource());
            if (items.length > 0) {
                VariateItem[] values = new VariateItem[items.length-1];
                System.arraycopy(items, 1, values, 0, values.length);
                fileVariate.setItems(values);
            }
        } else {
            // Any other kind is rejected with a log entry and nothing is saved.
            addLog("expression value format error");
            return false;
        }

        // Saved only after the in-memory object has been changed; join makes the method return
        // after the save future completes.
        getEnvironment().getVariateStore().saveVariate(variate).join();

        return true;
    }

    public final boolean removeLastValue(Variate useVariate) {
        // Same shape as removeFirstValue, but the copy starts at index 0 and leaves out the final
        // element: [4,5,6] becomes [4,5].
        VariateResult variate = getEnvironment().getVariateStore().loadVariate(getRecordIndex(), getRecordText(), useVariate).join();
        if (variate.getSize() == 0) {
            return true;
        }

        if (variate instanceof NumberVariateApi) {
            NumberVariateApi numberVariate = (NumberVariateApi) variate;
            double[] values = new double[numberVariate.getSize()-1];
            System.arraycopy(numberVariate.getNumbers(), 0, values, 0, values.length);
            numberVariate.setNumbers(values);
        } else if (variate instanceof StringVariateApi) {
            StringVariateApi stringVariate = (StringVariateApi) variate;
            String[] values = new String[stringVariate.getSize()-1];
            System.arraycopy(stringVariate.getStrings(), 0, values, 0, values.length);
            stringVariate.setStrings(values);
        } else if (variate instanceof DateVariateApi) {
            DateVariateApi dateVariate = (DateVariateApi) variate;
            LocalDate[] values = new LocalDate[dateVariate.getSize()-1];
            System.arraycopy(dateVariate.getDates(), 0, values, 0, values.length);
            dateVariate.setDates(values);
        } else if (variate instanceof TimeVariateValue) {
            TimeVariateValue timeVariate = (TimeVariateValue) variate;
            LocalTime[] values = new LocalTime[timeVariate.getSize()-1];
            System.arraycopy(timeVariate.getTimes(), 0, values, 0, values.length);
            timeVariate.setTimes(values);
        } else if (variate instanceof FileVariateApi) {
            FileVariateApi fileVariate = (FileVariateApi) variate;
            VariateItem[] items = fileVariate.getItems(getEnvironment().getFileSource());
            if (items.length > 0) {
                VariateItem[] values = new VariateItem[items.length-1];
                System.arraycopy(items, 0, values, 0, values.length);
                fileVariate.setItems(values);
            }
        } else {
            addLog("expression value format error");
            return false;
        }

        getEnvironment().getVariateStore().saveVariate(variate).join();

        return true;
    }

    public final boolean updateDateTimeVariate(Variate useVariate, boolean variationLoop) {
        // Accepts only types 4 and 8; applyDateTimeValues repeats this check, so either entry
        // point is guarded.
        if (useVariate.getType() != 4 &&
                useVariate.getType() != 8) {
            return false;
        }
        return applyDateTimeValues(useVariate, variationLoop);
    }


    public final boolean promptForInput(Variate useVariate){
        // Completed by the cancel handler, a failed load, a finished or failed save, or an
        // exception while applying input. Invalid input only shows a toast and leaves this future
        // pending, so join keeps waiting for another confirm or a cancel.
        CompletableFuture<Boolean> completableFuture = new CompletableFuture<>();
        // The dialog is built inside the posted task, and the calling thread then blocks on join
        // until a handler completes the future.
        postToMain(() -> {showInputDialog(completableFuture, useVariate);});
        return completableFuture.join();

    }

    public final void evaluateAndApply(CompletableFuture<Boolean> completableFuture, Variate useVariate, String inputValue){
        // Called from the positive button listener; it chains callbacks instead of joining, so the
        // listener returns at once. The loaded variate goes to applyInputValue, and a load failure
        // completes the prompt future with false.
        getEnvironment().getVariateStore().loadVariate(getRecordIndex(), getRecordText(), useVariate).thenAccept(
                variate -> applyInputValue(inputValue, completableFuture, variate)
        ).exceptionally(
                throwable -> handleLoadFailure(useVariate, completableFuture, throwable)
        );
    }

    // region - DateTime handling

    public final boolean applyDateTimeValues(Variate useVariate, boolean variationLoop){
        // Same type guard as updateDateTimeVariate, so this public method is also guarded when
        // called directly.
        if (useVariate.getType() != 4 &&
                useVariate.getType() != 8) {
            return false;
        }
        // thenCompose chains the save future from applyExpressionValue, so the join below waits
        // for the save as well as the load.
        CompletableFuture<Boolean> success = getEnvironment().getVariateStore().loadVariate(getRecordIndex(), getRecordText(), useVariate)
                .thenCompose(
                        variate -> {
                            return applyExpressionValue(variationLoop, variate);
                        }
                );
        // join rethrows a failure from load, compute or save, which the catch in isReady turns
        // into false.
        if(success != null) return success.join();
        return false;
    }

    /**
     * Builds the expression text once and parses only its first element; the array returned by the
     * variate's own parser replaces the stored dates or times.
     */
    private CompletionStage<Boolean> applyExpressionValue(boolean variationLoop, VariateResult variate) {
        String[] result;
        // This join runs inside the thenCompose callback; computeStringValues completes its future
        // before returning, so it does not wait on other work.
        result = computeStringValues(variate.getSize(), variationLoop).join();

        // Stays empty when the expression list is empty or the first built string is empty, which
        // clears the variate below.
        String value = "";
        if(result != null && result.length > 0){
            value = result[0];
        }

        if (variate instanceof DateVariateApi) {
            DateVariateApi timeVariate = (DateVariateApi) variate;
            if(!TextUtils.isEmpty(value)){
                timeVariate.setDates(timeVariate.parseDates(value));
            }else {
                // Empty text stores null rather than an empty array.
                timeVariate.setDates(null);
            }
        } else if (variate instanceof TimeVariateValue) {
            TimeVariateValue timeVariate = (TimeVariateValue) variate;
            if(!TextUtils.isEmpty(value)){
                timeVariate.setTimes(timeVariate.parseTimes(value));
            }else {
                timeVariate.setTimes(null);
            }
        } else {
            // Other kinds fail without saving.
            addLog("expression value format error");
            return CompletableFuture.completedFuture(false);
        }

        // Maps the save result to true; a save failure stays exceptional and surfaces at the join
        // in applyDateTimeValues.
        return getEnvironment().getVariateStore().saveVariate(variate).thenApply(v -> true);
    }

    // endregion

    //region - Dialog overlay handling

    // input dialog overlay
    private void showInputDialog(CompletableFuture<Boolean> completableFuture, Variate useVariate) {
        // Runs inside the task posted by promptForInput; the EditText spans the dialog width and
        // wraps its height.
        EditText editText = new EditText(getEnvironment().getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Confirm starts the load, validate and save chain; cancel completes false. The button
        // labels are fixed text and the title comes from config.
        DialogOverlay overlay = new DialogOverlay(getEnvironment().getContext())
                .setTitle(config.getTitle())
                .setContentView(editText, layoutParams)
                .setNegativeText("取消")
                .setPositiveText("确定")
                .setPositiveListener(view -> onInputConfirmed(editText, completableFuture, useVariate, view))
                .setNegativeListener(view -> onInputCancelled(completableFuture, view));

        overlay.show();

        // Dismissal is tied to completion: whichever handler completes the future, true or false,
        // closes the overlay.
        completableFuture.thenAccept(result -> dismissOverlay(overlay, result));
    }

    private void onInputConfirmed(EditText editText, CompletableFuture<Boolean> completableFuture, Variate useVariate, View view) {
        // The text is read at click time, so after an invalid attempt the edited text is used on
        // the next press.
        String inputValue = editText.getText().toString();
        evaluateAndApply(completableFuture, useVariate, inputValue);
    }

    private void applyInputValue(String inputValue, CompletableFuture<Boolean> completableFuture, VariateResult variate){
        // Runs in the load future's callback. Empty input skips validation and goes to setValue as
        // is; non-empty input must first pass the variate's isValid.
        try {
            if (!TextUtils.isEmpty(inputValue) && !variate.isValid(inputValue)) {
                // Invalid input shows a toast on the main thread and returns without completing
                // the future.
                postToMain(this::showInvalidFormatError);
                return;
            }
            variate.setValue(inputValue);
            // A number variate that holds more than one element after setValue is rejected the
            // same way, and the change is not saved.
            if (variate instanceof NumberVariateApi && ((NumberVariateApi) variate).getSize() > 1) {
                postToMain(this::showMultiValueFormatError);
                return;
            }

            // A finished save completes the future with true; a failed save completes it with
            // false through completeFalse.
            getEnvironment().getVariateStore().saveVariate(variate).thenAccept(
                    result -> completeTrue(completableFuture, result)
            ).exceptionally(
                    throwable -> completeFalse(completableFuture, throwable)
            );
        } catch (Exception e) {
            // Exceptions from isValid or setValue complete false; without this, nothing would
            // complete the future and the join in promptForInput would keep waiting.
            completableFuture.complete(false);
        }
    }

    /**
     * Toast shown when non-empty input fails isValid.
     */
    private void showInvalidFormatError(){
        CustomToast.show(getEnvironment().getContext(), "输入格式错误");
    }

    /**
     * Shown when a number variate would hold several values; its message matches the
     * invalid-format toast.
     */
    private void showMultiValueFormatError(){
        CustomToast.show(getEnvironment().getContext(), "输入格式错误");
    }

    public static void onInputCancelled(CompletableFuture<Boolean> completableFuture, View view) {
        // Static helper bound as the negative listener; it completes false before dismissing, so
        // the waiting join returns.
        completableFuture.complete(false);
        ((DialogOverlay) view).dismiss();
    }

    public static void dismissOverlay(DialogOverlay overlay, Boolean result) {
        // Completion callback attached in showInputDialog; the result is ignored because the
        // overlay closes on either outcome.
        overlay.dismiss();
    }


    private Void handleLoadFailure(Variate useVariate, CompletableFuture<Boolean> completableFuture, Throwable throwable) {
        // Logs the variate key, or the text null when there is no variate, then completes false.
        addLog("load variate fail, variate:" + (useVariate != null ? useVariate.getKey() : "null"));
        completableFuture.complete(false);
        // Returns null because the function given to exceptionally must produce a Void value.
        return null;
    }

    public static void completeTrue(CompletableFuture<Boolean> completableFuture, Variate result) {
        // Signals success to promptForInput; the saved variate argument is not used.
        completableFuture.complete(true);
    }

    public static Void completeFalse(CompletableFuture<Boolean> completableFuture, Throwable throwable) {
        // Maps a save failure to false; null satisfies the function type of exceptionally.
        completableFuture.complete(false);
        return null;
    }

    //endregion

    // region - computation helpers
    public final CompletableFuture<Double[]> computeNumberValues(int useVariateCount, boolean variationLoop) {
        // Substitutes number variates into the expression parts and evaluates each resulting text.
        // The returned future is already complete on return, with values or exceptionally, because
        // every load is joined inline.
        List<ExpressionInfo> expressions = config.getExpressions();
        if(expressions == null || expressions.isEmpty()) {
            // No expressions give a single 0.0 whatever the loop mode.
            return CompletableFuture.completedFuture(new Double[]{0.0});
        }


        CompletableFuture<Double[]> future = new CompletableFuture<>();


        // prepare load
        List<Variate> loadVars = ListUtils.newList();
        Map<String, NumberVariateApi> resultMap = new ArrayMap<>();
        // get all variate in expressions
        for (ExpressionInfo info : expressions) {
            // Type 2 parts carry a variate key in getData; other parts are appended to the
            // template verbatim.
            if (info.getType() == 2) {
                Variate variate = findVariate(info.getData());
                if (variate == null) {
                    addLog("variate not found");
                    future.completeExceptionally(new InvalidParameterException("variate not found"));
                    return future;
                }
                // Only type 1 variates may appear in a numeric expression; anything else fails the
                // whole computation.
                if (variate.getType() != 1) {
                    addLog("variate type error");
                    future.completeExceptionally(new IllegalArgumentException("variate type error"));
                    return future;
                }
                // Order matters: the loaded array is matched back to this list by index when the
                // map is filled.
                loadVars.add(variate);
            }
        }
        NumberVariateApi[] numberVariates;
        // load variate
        try {
            // One batch load for all referenced variates; each result is paired with loadVars at
            // the same index.
            numberVariates = getEnvironment().getVariateStore().loadNumberVariates(getRecordIndex(), getRecordText(), loadVars.toArray(new Variate[0])).join();
        } catch (Exception e) {
            addLog("load number variate fail");
            future.completeExceptionally(e);
            return future;
        }

        // Tracks the largest element count and a minimum used by loop mode 2; with no referenced
        // variates both become 1.
        int maxEleCount = 0;
        int minEleCount = Integer.MAX_VALUE;
        if(numberVariates.length == 0) {
            minEleCount = 1; maxEleCount = 1;
        }
        for (int i = 0; i < numberVariates.length; i++) {
            NumberVariateApi value = numberVariates[i];
            resultMap.put(loadVars.get(i).getKey(), value);
            int currentEleCount = (value.getNumbers() != null ? value.getNumbers().length : 0);
            if(currentEleCount > maxEleCount ){
                maxEleCount = currentEleCount;
            }
            // The first variate always sets the minimum even when empty; later ones only lower it
            // when they have elements. Example: counts 0, 3, 2 give minimum 0, while 3, 0, 2 give
            // minimum 2; both give maximum 3.
            if(minEleCount == Integer.MAX_VALUE || currentEleCount < minEleCount && currentEleCount > 0) {
                minEleCount = currentEleCount;
            }
        }
        Double[] targetArray;
        // Without a loop, one element is computed at index 0. With a loop, mode 1 uses the longest
        // input, 2 the shortest, 3 the target's current size, 4 the configured count, and any
        // other mode 1.
        if(variationLoop) {
            int loopCount = minEleCount;
            if(config.getLoopMode() == 1) {
                loopCount = maxEleCount;
            } else if(config.getLoopMode() == 2) {
                loopCount = minEleCount;
            } else if(config.getLoopMode() == 3) {
                loopCount = useVariateCount;
            } else if(config.getLoopMode() == 4) {
                loopCount = config.getLoopCount();
            } else {
                loopCount = 1;
            }
            // Clamped to 1..500, so a zero, negative or very large count still gives a bounded,
            // non-empty result.
            if(loopCount < 1) {loopCount = 1;}
            if(loopCount > 500) {loopCount = 500;}

            targetArray = new Double[loopCount];
        } else {
            targetArray = new Double[]{0.0};
        }

        StringBuilder templateBuilder = new StringBuilder();

        // loop for calculate each element
        for (int loopIndex = 0; loopIndex < targetArray.length; loopIndex++) {
            for (ExpressionInfo info : expressions) {
                if (info.getType() == 2) {
                    // A variate shorter than the loop index contributes 0. Example: values [1,2]
                    // at index 2 give 0.
                    double value = 0;
                    NumberVariateApi variate = resultMap.get(info.getData());
                    if(variate != null){
                        double[] variateValues = variate.getNumbers();
                        if(variateValues != null && variateValues.length > loopIndex) {
                            value = variateValues[loopIndex];
                        }
                        // toPlainString avoids exponent notation, since the parser reads only
                        // digits and dots inside a number. A negative value is wrapped as (0-x):
                        // -3 becomes (0-3.0), so 2*(0-3.0) evaluates to -6.0.
                        String plainValue = BigDecimal.valueOf(value).toPlainString();
                        templateBuilder.append(value < 0 ? ("(0" + plainValue + ")") : plainValue);
                    }else {
                        addLog("variate not found");
                        future.completeExceptionally(new InvalidParameterException("variate not found"));
                        return future;
                    }
                }else{
                    // Literal parts such as operators, digits or parentheses are copied unchanged.
                    templateBuilder.append(info.getData());
                }
            }

            try{
                // Bad text, division by zero or a missing operand completes the future
                // exceptionally and stops the remaining elements.
                double current = evaluateExpression(templateBuilder.toString());
                targetArray[loopIndex] = current;
            }catch (Exception e){
                addLog("calculate expression fail, expression: " + templateBuilder);
                future.completeExceptionally(e);
                return future;
            }
            // Cleared so each loop index builds its template from scratch.
            templateBuilder.setLength(0);
        }
        future.complete(targetArray);
        return future;
    }

    /**
     * Concatenates literal parts with each referenced variate's element at the loop index, turning
     * numbers, dates and times into text first. As in computeNumberValues, the future is already
     * complete on return.
     */
    public final CompletableFuture<String[]> computeStringValues(int useVariateCount,boolean variationLoop) {

        List<ExpressionInfo> expressions = config.getExpressions();
        if(expressions == null || expressions.isEmpty()) {
            // No expressions give an empty array; prepend and append treat that as nothing to add,
            // the other callers substitute an empty string.
            return CompletableFuture.completedFuture(new String[0]);
        }

        CompletableFuture<String[]> future = new CompletableFuture<>();

        // prepare load
        List<Variate> loadVars = ListUtils.newList();
        Map<String, String[]> resultMap = new ArrayMap<>();
        // get all variate in expressions
        for (ExpressionInfo info : expressions) {
            // Unlike the numeric path, any variate type is accepted here.
            if (info.getType() == 2) {
                Variate variate = findVariate(info.getData());
                if (variate == null) {
                    addLog("variate not found");
                    future.completeExceptionally(new InvalidParameterException("variate not found"));
                    return future;
                }
                loadVars.add(variate);
            }
        }
        VariateResult[] variates;
        // load variate
        try {
            variates = getEnvironment().getVariateStore().loadVariates(getRecordIndex(), getRecordText(), loadVars.toArray(new Variate[0])).join();
        } catch (Exception e) {
            addLog("load variate fail");
            future.completeExceptionally(e);
            return future;
        }

        int maxEleCount = 0;
        int minEleCount = Integer.MAX_VALUE;

        if(variates.length == 0) {
            minEleCount = 1; maxEleCount = 1;
        }

        // Numbers are rendered with at most two decimals and no trailing zeros: 3.0 becomes 3 and
        // 2.456 becomes 2.46.
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        for (int i = 0; i < variates.length; i++) {
            VariateResult value = variates[i];
            // Each kind becomes a String[] under its variate key; null or empty content maps to an
            // empty array, so the key is still present and the lookup below does not report it
            // missing. A kind matched by none of the branches gets no entry.
            if(value instanceof NumberVariateApi) {
                double[] variateValues = ((NumberVariateApi)value).getNumbers();
                if(variateValues != null && variateValues.length > 0) {
                    resultMap.put(loadVars.get(i).getKey(),
                            Arrays.stream(variateValues)
                                    .mapToObj(decimalFormat::format)
                                    .toArray(String[]::new));
                }else {
                    resultMap.put(loadVars.get(i).getKey(), new String[0]);
                }
            }else if(value instanceof StringVariateApi) {
                String[] variateValues = ((StringVariateApi)value).getStrings();
                if(variateValues != null && variateValues.length > 0) {
                    resultMap.put(loadVars.get(i).getKey(), variateValues);
                }else {
                    resultMap.put(loadVars.get(i).getKey(), new String[0]);
                }
            }else if(value instanceof DateVariateApi) {
                DateVariateApi variate = (DateVariateApi) value;
                LocalDate[] variateValues = variate.getDates();
                if(variateValues != null && variateValues.length > 0) {
                    // Each date is formatted on its own through the variate's formatDates, so the
                    // text follows that variate's format.
                    resultMap.put(loadVars.get(i).getKey(),
                            Arrays.stream(variateValues)
                                    .map(v -> formatDate(variate, v))
                                    .toArray(String[]::new));
                }else {
                    resultMap.put(loadVars.get(i).getKey(), new String[0]);
                }
            }else if(value instanceof TimeVariateValue) {
                TimeVariateValue variate = (TimeVariateValue) value;
                LocalTime[] variateValues = variate.getTimes();
                if(variateValues != null && variateValues.length > 0) {
                    resultMap.put(loadVars.get(i).getKey(),
                            Arrays.stream(variateValues)
                            .map(v -> formatTime(variate, v))
                            .toArray(String[]::new));
                }else {
                    resultMap.put(loadVars.get(i).getKey(), new String[0]);
                }
            }
            // Counts here use getSize, and the minimum includes empty variates. Example: sizes 0
            // and 4 give minimum 0 and maximum 4.
            int currentEleCount = value.getSize();
            if(currentEleCount > maxEleCount ){
                maxEleCount = currentEleCount;
            }
            if(minEleCount == Integer.MAX_VALUE || currentEleCount < minEleCount) {
                minEleCount = currentEleCount;
            }
        }
        String[] targetArray;

        // Same loop modes as the numeric path, except that an unknown mode starts from 0 and is
        // then clamped to 1.
        if(variationLoop) {
            int loopCount = 0;
            if(config.getLoopMode() == 1) {
                loopCount = maxEleCount;
            } else if(config.getLoopMode() == 2) {
                loopCount = minEleCount;
            } else if(config.getLoopMode() == 3) {
                loopCount = useVariateCount;
            } else if(config.getLoopMode() == 4) {
                loopCount = config.getLoopCount();
            }
            if(loopCount < 1) {loopCount = 1;}
            if(loopCount > 500) {loopCount = 500;}

            targetArray = new String[loopCount];
        } else {
            targetArray = new String[]{""};
        }

        StringBuilder templateBuilder = new StringBuilder();

        // loop for calculate each element
        for (int loopIndex = 0; loopIndex < targetArray.length; loopIndex++) {
            for (ExpressionInfo info : expressions) {
                if (info.getType() == 2) {
                    String[] values = resultMap.get(info.getData());
                    if(values != null){
                        // A shorter variate adds nothing at that index. Example: with A=[x,y]
                        // followed by a literal '-', index 1 gives 'y-' and index 2 gives '-'.
                        if(values.length > loopIndex) {
                            templateBuilder.append(values[loopIndex]);
                        } else {
                            templateBuilder.append("");
                        }
                    }else {
                        // Reached for a key with no map entry, such as a variate whose kind no
                        // branch above converted.
                        addLog("variate not found");
                        future.completeExceptionally(new InvalidParameterException("variate not found"));
                        return future;
                    }
                }else{
                    templateBuilder.append(info.getData());
                }
            }
            // Each element is the full concatenated template for that index.
            targetArray[loopIndex] = templateBuilder.toString();
            templateBuilder.setLength(0);
        }
        future.complete(targetArray);
        return future;
    }

    public static String formatTime(TimeVariateValue timeVariate, LocalTime t) {
        // Wraps one time in an array so the variate's list formatter renders a single value.
        return timeVariate.formatTimes(new LocalTime[]{t});
    }

    public static String formatDate(DateVariateApi dateVariate, LocalDate d) {
        // Wraps one date in an array so the variate's list formatter renders a single value.
        return dateVariate.formatDates(new LocalDate[]{d});
    }

    // endregion

    //region - operation handling
    /**
     * 往变量开头添加值
     *
     * @param variate 目标变量
     * @return 是否成功
     */
    public final boolean prependValues(Variate variate) {
        // Computes the new elements with variationLoop true, so their count follows the loop mode,
        // then places them before the existing ones and saves.
        VariateResult target = getEnvironment().getVariateStore().loadVariate(getRecordIndex(), getRecordText(), variate).join();

        String[] values;
        // The target's current size drives loop mode 3, so in that mode as many values are
        // prepended as the variate already holds.
        values = computeStringValues(target.getSize(), true).join();

        if (values == null || values.length == 0) {
            // Nothing computed means nothing to add; this counts as success and nothing is saved.
            return true;
        }

        if (target instanceof NumberVariateApi) {
            NumberVariateApi numberVariate = (NumberVariateApi) target;

            double[] newValues = new double[numberVariate.getSize() + values.length];
            for (int i = 0; i < values.length; i++) {
                // Each computed string must parse as a double; '3' from the two-decimal formatting
                // parses, while non-numeric text throws NumberFormatException to the caller.
                newValues[i] = Double.parseDouble(values[i]);
            }

            // Existing numbers shift right by the count of new values: old [7,8] with new '1','2'
            // becomes [1,2,7,8].
            System.arraycopy(numberVariate.getNumbers(), 0, newValues, values.length, numberVariate.getNumbers().length);

            numberVariate.setNumbers(newValues);

        } else if (target instanceof StringVariateApi) {
            StringVariateApi stringVariate = (StringVariateApi) target;

            String[] newValues = new String[stringVariate.getSize() + values.length];
            System.arraycopy(values, 0, newValues, 0, values.length);

            // Null stored strings are tolerated; the new values then occupy the front of the
            // array.
            if (stringVariate.getStrings() != null) {
                System.arraycopy(stringVariate.getStrings(), 0, newValues, values.length, stringVariate.getStrings().length);
            }

            stringVariate.setStrings(newValues);

        } else if (target instanceof DateVariateApi) {
            DateVariateApi dateVariate = (DateVariateApi) target;

            LocalDate[] newValues = new LocalDate[dateVariate.getSize() + values.length];


            for (int i = 0; i < values.length; i++) {
                // Each string is validated before parsing; one invalid entry returns false, and
                // the variate is neither changed nor saved.
                if (!dateVariate.isValid(values[i])) {
                    addLog("expression value format error");
                    return false;
                }

                LocalDate[] v = dateVariate.parseDates(values[i]);
                // Only the first parsed date of each string is kept.
                newValues[i] = v[0];
            }

            // Null stored dates leave only the new values in the array.
            if(dateVariate.getDates()!=null){
                System.arraycopy(dateVariate.getDates(), 0, newValues, values.length, dateVariate.getDates().length);
            }

            dateVariate.setDates(newValues);

        } else if (target instanceof TimeVariateValue) {
            TimeVariateValue timeVariate = (TimeVariateValue) target;

            LocalTime[] newValues = new LocalTime[timeVariate.getSize() + values.length];

            // Same rule for times: one invalid entry aborts before any change is stored.
            for (int i = 0; i < values.length; i++) {
                if (!timeVariate.isValid(values[i])) {
                    addLog("expression value format error");
                    return false;
                }

                LocalTime[] v = timeVariate.parseTimes(values[i]);
                newValues[i] = v[0];
            }

            if(timeVariate.getTimes() != null) {
                System.arraycopy(timeVariate.getTimes(), 0, newValues, values.length, timeVariate.getTimes().length);
            }
            timeVariate.setTimes(newValues);

        } else {
            addLog("expression value format error");
            return false;
        }

        // Saved once, after every new value is in place.
        getEnvironment().getVariateStore().saveVariate(target).join();

        return true;
    }

    /**
     * 往变量结尾添加值
     *
     * @param variate 目标变量
     * @return 是否成功
     */
    public final boolean appendValues(Variate variate) {
        // Mirror of prependValues with the computed values placed after the existing ones.
        // Example: old [7,8] with new '1','2' becomes [7,8,1,2].
        VariateResult target = getEnvironment().getVariateStore().loadVariate(getRecordIndex(), getRecordText(), variate).join();

        String[] values;
        values = computeStringValues(target.getSize(), true).join();

        if (values == null || values.length == 0) {
            return true;
        }

        if (target instanceof NumberVariateApi) {
            NumberVariateApi numberVariate = (NumberVariateApi) target;

            double[] newValues = new double[numberVariate.getSize() + values.length];

            System.arraycopy(numberVariate.getNumbers(), 0, newValues, 0, numberVariate.getNumbers().length);

            for (int i = 0; i < values.length; i++) {
                // Offset by the old length so new values start right after the copied ones.
                newValues[numberVariate.getNumbers().length + i] = Double.parseDouble(values[i]);
            }

            numberVariate.setNumbers(newValues);

        } else if (target instanceof StringVariateApi) {
            StringVariateApi stringVariate = (StringVariateApi) target;

            String[] newValues = new String[stringVariate.getSize() + values.length];

            System.arraycopy(stringVariate.getStrings(), 0, newValues, 0, stringVariate.getStrings().length);

            // Computed strings follow the copied old strings unchanged, with no validation.
            System.arraycopy(values, 0, newValues, stringVariate.getStrings().length, values.length);

            stringVariate.setStrings(newValues);

        } else if (target instanceof DateVariateApi) {
            DateVariateApi dateVariate = (DateVariateApi) target;

            LocalDate[] newValues = new LocalDate[dateVariate.getSize() + values.length];

            LocalDate[] oldDates = dateVariate.getDates();
            // Null stored dates count as zero old entries, so the new dates start at index 0.
            int oldDateCount = oldDates != null ? oldDates.length : 0;
            if (oldDates != null) {
                System.arraycopy(oldDates, 0, newValues, 0, oldDateCount);
            }

            for (int i = 0; i < values.length; i++) {
                if (!dateVariate.isValid(values[i])) {
                    addLog("expression value format error");
                    return false;
                }

                LocalDate[] v = dateVariate.parseDates(values[i]);
                // The first parsed date of each string goes after the old dates.
                newValues[oldDateCount + i] = v[0];
            }

            dateVariate.setDates(newValues);

        } else if (target instanceof TimeVariateValue) {
            TimeVariateValue timeVariate = (TimeVariateValue) target;

            LocalTime[] newValues = new LocalTime[timeVariate.getSize() + values.length];

            LocalTime[] oldTimes = timeVariate.getTimes();
            // Null stored times count as zero old entries, so the new times start at index 0.
            int oldTimeCount = oldTimes != null ? oldTimes.length : 0;
            if (oldTimes != null) {
                System.arraycopy(oldTimes, 0, newValues, 0, oldTimeCount);
            }

            for (int i = 0; i < values.length; i++) {
                if (!timeVariate.isValid(values[i])) {
                    addLog("expression value format error");
                    return false;
                }

                LocalTime[] v = timeVariate.parseTimes(values[i]);
                // The first parsed time of each string goes after the old times.
                newValues[oldTimeCount + i] = v[0];
            }

            timeVariate.setTimes(newValues);

        } else {
            addLog("expression value format error");
            return false;
        }

        getEnvironment().getVariateStore().saveVariate(target).join();

        return true;
    }

    // endregion

    //region - expression parsing
    /**
     * 表达式计算
     *
     * @param expr 表达式
     * @return 计算结果
     */
    public static double evaluateExpression(String expr) {
        // Two-stack precedence evaluation: numbers go on values, operators and open parentheses on
        // operators, and an operator of higher or equal rank on top is applied before a new one is
        // pushed, giving left-to-right order at equal rank. Example: for 2+3*4 nothing reduces at
        // * because + ranks lower; the final drain applies * for 12, then + for 14.
        Stack<Double> values = new Stack<>();
        Stack<Character> operators = new Stack<>();

        for (int i = 0; i < expr.length(); i++) {
            char ch = expr.charAt(i);
            // Spaces are skipped; any other character that is not an operator or parenthesis is
            // read as the start of a number.
            if (ch == ' ') {
                continue;
            }

            if (ch == '(') {
                operators.push(ch);
            } else if (ch == ')') {
                // Reduces everything back to the matching open parenthesis. Example: (0-3.0)
                // reduces to -3.0 here.
                while (operators.peek() != '(') {
                    char operator = operators.pop();
                    double value2 = values.pop();
                    double value1 = values.pop();
                    values.push(applyOperator(operator, value1, value2));
                }
                operators.pop(); // Pop the opening parenthesis
            } else if (ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '%') {
                // '(' has rank 0, so this loop stops at an open parenthesis and leaves it on the
                // stack.
                while (!operators.isEmpty() && precedence(operators.peek()) >= precedence(ch)) {
                    char operator = operators.pop();
                    double value2 = values.pop();
                    // A + or - with no left operand uses 0, so -5+2 evaluates as 0-5+2 = -3.
                    double value1 = (values.size() == 0 && (operator == '-' || operator == '+')) ? 0 : values.pop();
                    values.push(applyOperator(operator, value1, value2));
                }
                operators.push(ch);
            } else {
                int start = i;
                // Consumes a run of digits and dots; Double.parseDouble then throws for a
                // malformed run, such as an empty one from a letter or one with two dots.
                while (i < expr.length() && (Character.isDigit(expr.charAt(i)) || expr.charAt(i) == '.')) {
                    i++;
                }
                values.push(Double.parseDouble(expr.substring(start, i)));
                i--; // Step back one character
            }
        }

        // Remaining operators are applied from the top down, so the most recently pushed,
        // higher-ranked ones run first.
        while (!operators.isEmpty()) {
            char operator = operators.pop();
            double value2 = values.pop();
            double value1 = (values.size() == 0 && (operator == '-' || operator == '+')) ? 0 : values.pop();
            values.push(applyOperator(operator, value1, value2));
        }

        // The one remaining value is the result; an empty or all-space expression makes this pop
        // throw EmptyStackException.
        return values.pop();
    }

    public static int precedence(char operator) {
        // + and - rank 1, *, / and % rank 2; anything else, including '(', ranks 0 and so is never
        // reduced by the operator loop.
        switch (operator) {
            case '+':
            case '-':
                return 1;
            case '*':
            case '/':
            case '%':
                return 2;
            default:
                return 0;
        }
    }

    public static double applyOperator(char operator, double value1, double value2) {
        // value1 is the left operand. / and % throw on a zero divisor instead of returning
        // infinity or NaN, and any other operator character throws.
        switch (operator) {
            case '+':
                return value1 + value2;
            case '-':
                return value1 - value2;
            case '*':
                return value1 * value2;
            case '/':
                if (value2 == 0) {
                    throw new ArithmeticException("Division by zero");
                }
                return value1 / value2;
            case '%':
                if (value2 == 0) {
                    throw new ArithmeticException("Division by zero");
                }
                // Java's floating remainder keeps the sign of value1: 7 % 2.5 gives 2.0 and -7 %
                // 2.5 gives -2.0.
                return value1 % value2;
            default:
                throw new IllegalArgumentException("Invalid operator: " + operator);
        }
    }

    // endregion
}
