/*
 * Builds and validates the form for a step that operates on one chosen variable.
 * createPrimaryViews shows a read-only type row and the variable selector. It then adds an
 * operation spinner whose choices come from operateOptions for the variable's type, plus one input
 * field chosen by that operation; array operations go through buildArrayOperateItems and
 * arrayOperateOptions. onExitHook creates operateState and fills both option tables, and most
 * other methods dereference operateState, so it has to run first. Changing a spinner or the target
 * variable clears the stored expressions and prompt text. isFieldValid turns the expressionInput
 * content into ExpressionInfo tokens and stores them in operateState.
 */
package app.form2;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.velsatro.rpa.model.ExpressionInfo;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.ToastUtils;

import util.ListUtils;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.params.CompareConfig;
import app.form3.FormField;
import app.model.BaseVariate;
import app.model.DateVariate;
import app.model.TimeVariate;

public class ExpressionPage extends CustomShortcutStepFormAdapter {

    /**
     * Created once in createPrimaryViews from the page record's saved variable key, then reused on
     * every rebuild. While its value is null, only the type row and this selector are shown.
     */
    public FormField<String> variateItem;
    /**
     * Holds the operate type, the array operate type, the parsed expressions and the prompt text.
     * It is null until onExitHook replaces it with a CompareConfig built from the page record.
     */
    public CompareConfig operateState;

    /**
     * Maps a variable type to its ordered operate-type choices; each inner key is the operate
     * code, and its Pair holds that code as a string plus the label. Insertion order matters: the
     * first entry is the spinner's first row and the fallback in ensureOperateType.
     */
    public Map<Integer, LinkedHashMap<Integer, Pair<String, String>>> operateOptions = new ArrayMap<>();
    /**
     * Same layout as operateOptions, but for the array operations offered under operate type 3;
     * types 4 and 8 share a single map instance.
     */
    public Map<Integer, LinkedHashMap<Integer, Pair<String, String>>> arrayOperateOptions = new ArrayMap<>();

    /**
     * Gives a negative result when the first span starts earlier, so parseExpression can sort
     * spans by position.
     */
    public static int compareSpanStart(SpannableStringBuilder builder, StatusTagSpan first, StatusTagSpan second) {
        return builder.getSpanStart(first) - builder.getSpanStart(second);
    }

    /**
     * Because && binds tighter than ||, the guard reads (operate 3 with array 7) or operate 4, and
     * it only applies when the input is exactly one literal token (type 1). For a DateVariate,
     * "2008/08/08" passes only if parseDates returns exactly one date; TimeVariate works the same
     * way with parseTimes. Every other case returns true, including a null list, an empty literal,
     * several tokens or a variable token.
     */
    public final boolean validateVariateValue(List<ExpressionInfo> expr) {
        if ((operateState.getOperateType() == 3 && operateState.getArrayOperateType() == 7 || operateState.getOperateType() == 4)
                && expr != null && expr.size() == 1 && expr.get(0).getType() == 1
        ) {
            String value = expr.get(0).getData();

            if (!TextUtils.isEmpty(value)) {
                // A missing selector or an unresolvable variable key counts as invalid, because
                // the literal cannot be checked against a type.
                FormField<String> selectItem = getItem("selectVariate");
                if (selectItem == null) {
                    return false;
                }
                BaseVariate v = findVariateByKey(selectItem.getValueAsString(), true);
                if (v == null) {
                    return false;
                }
                if (v instanceof DateVariate) {
                    LocalDate[] dates = ((DateVariate) v).parseDates(value);
                    return dates != null && dates.length == 1;
                } else if (v instanceof TimeVariate) {
                    LocalTime[] times = ((TimeVariate) v).parseTimes(value);
                    return times != null && times.length == 1;
                }
            }
        }
        return true;
    }

    /**
     * Returns the array-operation spinner plus, for some array types, a single expressionInput
     * field; the fontSize argument is only passed to setMaxWidth. Array types that match none of
     * the branches below (for example 3 and 4) get the spinner alone.
     */
    public final List<FormField<String>> buildArrayOperateItems(int fontSize, BaseVariate v) {
        CompareConfig s = operateState;
        List<FormField<String>> items = ListUtils.newArrayList();

        FormField<String> operateItem = new FormField<String>().setKind(4).setMaxWidth(fontSize).setName("arrayOperateType").setLabel("组操作").setValue(s.getArrayOperateType());
        // Spinner choices are the values of arrayOperateOptions for the variable's type, in
        // insertion order.
        operateItem.setExtras(getArrayOperateOptions(v.getType()));
        // ensure exists a valid operate type
        ensureArrayOperateType(s, v.getType());

        items.add(operateItem);
        // Type 5 is arithmetic applied to every element, so the inserter offers number variables;
        // its value is rebuilt from the stored expressions.
        if (s.getArrayOperateType() == 5) {
            items.add(new FormField<String>().setKind(1).setName("expressionInput").setMaxWidth(fontSize).setWidth(0).setLabel("运算").setClickable(true).setCaption("支持基础的运算，+、-、*、/、()，对数组中所有元素生效。")
                    .setMinLength(3).setMaxLength(3).setUnit("selectNumberVariate").setExpandable(true).setSuffix("插入变量").setFontSize(48).setValue(describeNumberOperand(s)));
        } else if (s.getArrayOperateType() == 6) {
            items.add(new FormField<String>().setKind(1).setName("expressionInput").setMaxWidth(fontSize).setWidth(0).setLabel("修改为").setClickable(true).setCaption("对数组中所有元素生效。").setMinLength(3).setMaxLength(3).setUnit("selectTextVariate").setExpandable(true).setFontSize(48)
                    .setSuffix("插入变量").setValue(describeValueOperand(s)));
        } else if (s.getArrayOperateType() == 7) {
            FormField<String> assignItem = new FormField<String>().setKind(1).setName("expressionInput").setMaxWidth(fontSize).setWidth(0).setLabel("更新值").setValue(describeValueOperand(s));
            if (v.getType() == 4) {
                assignItem.setClickable(true);
                assignItem.setCaption("日期输入格式如“2008/08/08”");
                assignItem.setSuffix("变量");
                assignItem.setUnit("selectDateVariate");
                assignItem.setExpandable(true);
            } else if (v.getType() == 8) {
                assignItem.setClickable(true);
                assignItem.setCaption("时间输入格式如“00:00:00”");
                assignItem.setSuffix("变量");
                assignItem.setUnit("selectTimeVariate");
                assignItem.setExpandable(true);
            }
            items.add(assignItem);
        } else if (s.getArrayOperateType() == 1 || s.getArrayOperateType() == 2) {
            FormField<String> assignItem = new FormField<String>().setKind(1).setName("expressionInput").setMaxWidth(fontSize).setWidth(0).setLabel("值").setValue(describeValueOperand(s));
            if (v.getType() == 4) {
                assignItem.setClickable(true);
                assignItem.setCaption("手动输入，或者选择变量。若为数组，则整个插入。日期输入格式如“2008/08/08”");
                assignItem.setSuffix("变量");
                assignItem.setUnit("selectDateVariate");
                assignItem.setExpandable(true);
            } else if (v.getType() == 8) {
                assignItem.setClickable(true);
                assignItem.setCaption("手动输入，或者选择变量。若为数组，则整个插入。时间输入格式如“00:00:00”");
                assignItem.setSuffix("变量");
                assignItem.setUnit("selectTimeVariate");
                assignItem.setExpandable(true);
            } else if (v.getType() == 1) {
                assignItem.setClickable(true);
                assignItem.setCaption("手动输入，或者选择变量。若为数组，则整个插入");
                assignItem.setSuffix("变量");
                assignItem.setUnit("selectNumberVariate");
                assignItem.setExpandable(true);
            } else if (v.getType() == 2) {
                assignItem.setClickable(true);
                assignItem.setCaption("手动输入，或者选择变量。若为数组，则整个插入");
                assignItem.setSuffix("变量");
                assignItem.setUnit("selectTextVariate");
                assignItem.setExpandable(true);
            }
            items.add(assignItem);
        }
        return items;
    }

    /**
     * Flattens the inner map's Pairs into a list in insertion order. A type with no table yields
     * an empty list, which leaves the spinner with no choices.
     */
    public final List<Pair<String, String>> getArrayOperateOptions(int type) {
        LinkedHashMap<Integer, Pair<String, String>> option = arrayOperateOptions.get(type);
        if (option == null) {
            return ListUtils.newArrayList();
        }
        List<Pair<String, String>> opts = ListUtils.newArrayList();
        for (Map.Entry<Integer, Pair<String, String>> item : option.entrySet()) {
            opts.add(item.getValue());
        }
        return opts;
    }

    /**
     * Works like getArrayOperateOptions, but reads operateOptions.
     */
    public final List<Pair<String, String>> getOperateOptions(int type) {
        LinkedHashMap<Integer, Pair<String, String>> option = operateOptions.get(type);
        if (option == null) {
            return ListUtils.newArrayList();
        }
        List<Pair<String, String>> opts = ListUtils.newArrayList();
        for (Map.Entry<Integer, Pair<String, String>> item : option.entrySet()) {
            opts.add(item.getValue());
        }
        return opts;
    }

    /**
     * Shows the stored expressions as the field's initial text; describeValueOperand below does
     * the same.
     */
    public final CharSequence describeNumberOperand(CompareConfig operate) {
        return expressionsToText(operate.getExpressions());
    }

    public final CharSequence describeValueOperand(CompareConfig operate) {
        return expressionsToText(operate.getExpressions());
    }

    /**
     * 解析表达式，完成基本的语法检测。
     *
     * @param input 变量表达式
     */
    public final List<ExpressionInfo> parseExpression(CharSequence input) throws ParseException {
        // Tokens carry a type code: 1 for a number literal, 2 for a variable key, 3 for an
        // operator and 4 for a parenthesis. A null input, or any input other than a
        // SpannableStringBuilder, yields an empty list and no error.
        List<ExpressionInfo> outBuffer = ListUtils.newArrayList();
        if (input == null) return outBuffer;
        if (!(input instanceof SpannableStringBuilder)) return outBuffer;

        SpannableStringBuilder builder = (SpannableStringBuilder) input;
        String text = input.toString();
        // Spans are sorted by start so the loop below only needs to compare i with the start of
        // the next unconsumed span.
        LinkedList<StatusTagSpan> spans = ListUtils.newLinkedList(ListUtils.asList(builder.getSpans(0, builder.length(), StatusTagSpan.class)));
        spans.sort((o1, o2) -> compareSpanStart(builder, o1, o2));

        StatusTagSpan currentSpan = null;
        int spanStart = -1;
        if (spans.size() > 0) {
            currentSpan = spans.removeFirst();
            spanStart = builder.getSpanStart(currentSpan);

            // A span without a record fails at once with its start as the error offset, even
            // before scanning begins.
            if (currentSpan.getRecord() == null) {
                throw new ParseException("变量已失效", spanStart);
            }
        }

        LinkedList<Character> stack = new LinkedList<>();
        StringBuilder exprBuf = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // At a span start, one type-2 token is emitted and i jumps to the span end minus one,
            // so the loop's i++ resumes right after the variable text. This token is added without
            // checking the previous token.
            if (i == spanStart) {
                BaseVariate v = findVariateByKey(currentSpan.getRecord().getKeyString(), true);
                if (v == null) {
                    throw new ParseException("变量已失效", spanStart);
                }
                outBuffer.add(new ExpressionInfo(2, v.getKeyString()));
                i = builder.getSpanEnd(currentSpan) - 1;
                if (spans.size() > 0) {
                    currentSpan = spans.removeFirst();
                    spanStart = builder.getSpanStart(currentSpan);

                    if (currentSpan.getRecord() == null) {
                        throw new ParseException("变量已失效", spanStart);
                    }
                } else {
                    currentSpan = null;
                    spanStart = -1;
                }
                continue;
            }
            char c = text.charAt(i);
            // Spaces, newlines and tabs are ignored, so "1 + 2" parses like "1+2".
            if (c == ' ' || c == '\n' || c == '\t') {
                continue;
            }
            ExpressionInfo last = null;
            if (outBuffer.size() > 0) last = outBuffer.get(outBuffer.size() - 1);
            // Digits and '.' only accumulate; they are checked and emitted once a non-digit
            // arrives or the text ends. A number left in the buffer when a variable span starts
            // stays there, so "3" directly before a variable fails at the next flush, because the
            // last token is then type 2.
            if ((c >= '0' && c <= '9') || c == '.') {
                // number
                exprBuf.append(c);
                continue;
            }

            if (exprBuf.length() > 0) {
                // 结束缓存的数字。
                if (last != null) {
                    // A number may only follow an operator or "(". For example, in "(1+2)" the 1
                    // follows "(" and the 2 follows "+".
                    if (!(last.getType() == 3 || last.getData().equals("("))) {
                        throw new ParseException("运算符错误", i);
                    }
                }
                String number = exprBuf.toString();
                try {
                    // Double.parseDouble is used only to validate; "1.2.3" throws and is reported
                    // as 数字格式错误 at index i.
                    Double.parseDouble(number);
                } catch (NumberFormatException e) {
                    throw new ParseException("数字格式错误", i);
                }
                last = new ExpressionInfo(1, number);
                outBuffer.add(last);
                exprBuf.setLength(0);
            }
            if (c == '+' || c == '-' || c == '*' || c == '/' || c == '%') {
                // Only '-' may be the first token. For example, "-3+x" yields '-', 3, '+', then
                // the variable.
                if (last == null && c != '-') {
                    throw new ParseException("运算符错误", i);
                }
                // An operator directly after another operator or after "(" is rejected, so "1+*2"
                // and "(-1" both fail.
                if (last != null && !(last.getType() != 3 && !last.getData().equals("("))) {
                    throw new ParseException("运算符错误", i);
                }
                outBuffer.add(new ExpressionInfo(3, c + ""));
            } else if (c == '(') {
                // "(" is accepted at the start, after an operator or after another "("; after a
                // number, a variable or ")" it fails.
                if (last != null && last.getType() != 3 && !last.getData().equals("(")) {
                    throw new ParseException("运算符错误", i);
                }
                stack.push(c);
                outBuffer.add(new ExpressionInfo(4, c + ""));
            } else if (c == ')') {
                // ")" must follow a number, a variable or ")". The buffered number is already
                // flushed at this point, so "(1+2)" reaches here with last set to the token 2. A
                // leading ")" then fails the empty-stack check.
                if (!(last == null || last.getType() == 1 || last.getType() == 2 || last.getData().equals(")"))) {
                    throw new ParseException("运算符错误", i);
                }
                if (stack.size() == 0) {
                    throw new ParseException("括号不匹配", i);
                }
                char left = stack.pop();
                if (left != '(') {
                    throw new ParseException("括号不匹配", i);
                }
                outBuffer.add(new ExpressionInfo(4, c + ""));
            } else {
                throw new ParseException("不支持的字符", i);
            }

        }
        // The unclosed-parenthesis check runs before the trailing number is flushed, and it
        // reports the last index of the text.
        if (stack.size() > 0) {
            throw new ParseException("括号缺失", text.length() - 1);
        }
        // This repeats the in-loop flush for a number that ends the text, with the same
        // previous-token rule and the same format check.
        if (exprBuf.length() > 0) {
            ExpressionInfo last = null;
            if (outBuffer.size() > 0) last = outBuffer.get(outBuffer.size() - 1);
            if (last != null) {
                if (!(last.getType() == 3 || last.getData().equals("("))) {
                    throw new ParseException("运算符错误", text.length() - 1);
                }
            }
            String number = exprBuf.toString();
            try {
                Double.parseDouble(number);
            } catch (NumberFormatException e) {
                throw new ParseException("数字格式错误", text.length() - 1);
            }
            outBuffer.add(new ExpressionInfo(1, number));
            exprBuf.setLength(0);
        }

        // A trailing operator such as "1+" is rejected; an empty text passes and returns an empty
        // list.
        if (outBuffer.size() > 0 && outBuffer.get(outBuffer.size() - 1).getType() == 3) {
            throw new ParseException("运算符错误", text.length() - 1);
        }
        return outBuffer;
    }

    /**
     * A type with no table leaves the array type untouched. Otherwise an unknown code is replaced
     * by the first inserted key, which is 3 for types 1, 2 and 16.
     */
    public final void ensureArrayOperateType(CompareConfig operate, int type) {
        LinkedHashMap<Integer, Pair<String, String>> options = arrayOperateOptions.get(type);
        if (options == null) {
            return;
        }
        if (!options.containsKey(operate.getArrayOperateType())) {
            // 当前组操作不可用时，改用第一个选项
            operate.setArrayOperateType(options.keySet().iterator().next());
        }
    }

    /**
     * For example, a text variable (type 2) still set to operate type 1 becomes 5, because 5 is
     * the first key in its table.
     */
    public final void ensureOperateType(CompareConfig operate, int type) {
        LinkedHashMap<Integer, Pair<String, String>> options = operateOptions.get(type);
        if (options == null) {
            return;
        }
        if (!options.containsKey(operate.getOperateType())) {
            // 当前操作方式不可用时，改用第一个选项
            operate.setOperateType(options.keySet().iterator().next());
        }
    }

    public ExpressionPage(Context context) {
        super(context);
    }

    @Override
    public boolean isFieldValid(String name, FormField<String> item) {
        // Operate type 1, or operate type 3 with array type 5, uses the arithmetic parser; every
        // other mode goes through textToExpressions. On success the tokens are saved with
        // setCalculateExpressions, so validation also commits the value.
        if ("expressionInput".equals(item.getName())) {
            try {
                List<ExpressionInfo> data;
                if (operateState.getOperateType() == 3) {
                    if (operateState.getArrayOperateType() == 5) {
                        data = parseExpression(item.getValueAsCharSequence());
                    } else {
                        data = textToExpressions(item.getValueAsCharSequence());
                    }
                } else {
                    if (operateState.getOperateType() == 1) {
                        data = parseExpression(item.getValueAsCharSequence());
                    } else {
                        data = textToExpressions(item.getValueAsCharSequence());
                    }
                }
                if (!validateVariateValue(data)) {
                    ToastUtils.showText(getContext(), "输入格式不正确");
                    return false;
                }
                operateState.setCalculateExpressions(data);
                return true;
            } catch (Exception e) {
                // A ParseException message is shown as the toast text; any other exception gets
                // the generic 表达式格式错误 message. Both return false.
                if (e instanceof ParseException) {
                    ToastUtils.showText(getContext(), e.getMessage());
                } else {
                    ToastUtils.showText(getContext(), "表达式格式错误");
                }
                return false;
            }
        } else if ("selectVariate".equals(item.getName())) {
            // The selector is valid only if its value resolves to an existing variable.
            BaseVariate v = findVariateByKey(item.getValueAsString(), true);
            if (v == null) {
                ToastUtils.showText(getContext(), "请选择变量");
                return false;
            } else {
                return true;
            }
        } else if ("userInput".equals(item.getName())) {
            // Prompt text is trimmed first, so whitespace-only input counts as empty.
            String text = item.getValueAsString();
            if (text != null) text = text.trim();
            if (TextUtils.isEmpty(text)) {
                ToastUtils.showText(getContext(), "请输入提示文案");
                return false;
            }
            return true;
        }
        return super.isFieldValid(name, item);
    }

    @Override
    public void onEditTextChanged(EditText editView, FormField<String> item) {
        if ("expressionInput".equals(item.getName())) {
            // 编辑表达式变量时，简单粗暴，移除所有Span
            boolean numberEditor = false;
            // This mode test has to match the one in onVariateSelectedHook: array types 1, 2 and 7
            // under operate 3, or operate type 4.
            if (operateState.getOperateType() == 3) {
                if (operateState.getArrayOperateType() == 1 ||
                        operateState.getArrayOperateType() == 2 ||
                        operateState.getArrayOperateType() == 7) {
                    numberEditor = true;
                }
            } else if (operateState.getOperateType() == 4) {
                numberEditor = true;
            }
            if (numberEditor) {
                Editable editable = editView.getText();
                if (editable instanceof SpannableStringBuilder) {
                    SpannableStringBuilder builder = (SpannableStringBuilder) editable;
                    // 删掉所有变量Span
                    StatusTagSpan[] spans = builder.getSpans(0, builder.length(), StatusTagSpan.class);
                    for (StatusTagSpan span : spans) {
                        int spanStart = builder.getSpanStart(span);
                        int spanEnd = builder.getSpanEnd(span);
                        editable.replace(spanStart, spanEnd, "");
                    }
                }
            }
            // The field's value is updated from the editor on every change, whether or not spans
            // were removed.
            item.setValue(editView.getText());
        } else {
            super.onEditTextChanged(editView, item);
        }
    }

    @Override
    public void onSpinnerSelected(Spinner spinner, String name, String alias, FormField<String> item) {
        // A new operation makes the old expressions and prompt text meaningless, so both are
        // cleared before onDismissed is called.
        if ("operateType".equals(item.getName())) {
            operateState.setOperateType(item.getValueAsInt());
            operateState.setCalculateExpressions(null);
            operateState.setInputTips(null);
            onDismissed();
        } else if ("arrayOperateType".equals(item.getName())) {
            operateState.setArrayOperateType(item.getValueAsInt());
            operateState.setCalculateExpressions(null);
            operateState.setInputTips(null);
            onDismissed();
        } else {
            super.onSpinnerSelected(spinner, name, alias, item);
        }
    }

    @Override
    public List<View> createSecondaryViews(ShortcutPageRecord pageRecord) {
        return null;
    }

    @Override
    public List<View> createPrimaryViews(ShortcutPageRecord pageRecord) {
        // The first row only displays the action name; setShowKeyboard(false) keeps it from
        // opening a keyboard.
        CompareConfig s = operateState;
        List<FormField<String>> items = ListUtils.newArrayList();

        items.add(new FormField<String>()
                .setKind(1)
                .setMaxWidth(70)
                .setWidth(80)
                .setShowKeyboard(false)
                .setLabel("类型")
                .setValue(ShortcutPageRecord.actionToString(ShortcutPageRecord.ACTION_VARIATE_OERPATE))
        );

        if (variateItem == null) {
            variateItem = createVariateItem(70, "变量", "selectVariate", getPageRecord().getUseVariateKey());
        }
        items.add(variateItem);
        if (variateItem.getValue() != null) {
            FormField<String> operateItem = new FormField<String>().setKind(4).setMaxWidth(70).setName("operateType").setLabel("操作方式");

            // The variable is re-parsed from the selector value on each build, so the fields below
            // follow its current type.
            BaseVariate v = BaseVariate.parse(variateItem.getValueAsString());

            // Type 16 has only the array operations, so operate type 3 is forced and no operation
            // spinner is added.
            if (v.getType() == 16) {
                s.setOperateType(3);
            } else {
                operateItem.setExtras(getOperateOptions(v.getType()));
                // ensure exists a valid operate type
                ensureOperateType(s, v.getType());
                items.add(operateItem);
            }
            operateItem.setValue(s.getOperateType());

            // Each operate type adds at most one input field: 1 is arithmetic, 5 is text editing,
            // 2 is a prompt text field named userInput, and 4 is a new value. Type 3 appends the
            // array items instead.
            if (s.getOperateType() == 1) {
                items.add(new FormField<String>().setKind(1).setName("expressionInput").setMaxWidth(70).setWidth(0).setLabel("运算").setClickable(true)
                        .setCaption("支持基础的运算，+、-、*、/、()，如果运算中的数值变量为组，则只取用第一个元素，").setMinLength(3).setMaxLength(3).setUnit("selectNumberVariate").setExpandable(true).setSuffix("插入变量").setFontSize(48)
                        .setValue(describeNumberOperand(s)));
            } else if (s.getOperateType() == 5) {
                items.add(new FormField<String>().setKind(1).setName("expressionInput").setMaxWidth(70).setWidth(0).setLabel("修改为").setClickable(true)
                        .setCaption("如果运算中的文本变量为组，则只会取用第一个元素进行运算，被赋值变量也为单元素。").setMinLength(3).setMaxLength(3).setUnit("selectTextVariate").setExpandable(true).setSuffix("插入变量").setFontSize(48)
                        .setValue(describeValueOperand(s)));
            } else if (s.getOperateType() == 2) {
                items.add(new FormField<String>()
                        .setKind(1)
                        .setName("userInput").setMaxWidth(70)
                        .setWidth(160).setLabel("提示文案")
                        .setMaxLength(3).setMinLength(3)
                        .setFontSize(48)
                        .setValue(s.getInputTips())
                );
            } else if (s.getOperateType() == 4) {
                // Only types 4 and 8 get a variable picker and a format caption; for other types
                // it is a plain text field.
                FormField<String> assignItem = new FormField<String>().setKind(1).setName("expressionInput").setMaxWidth(70).setWidth(0).setLabel("更新为").setValue(describeValueOperand(s));
                if (v.getType() == 4) {
                    assignItem.setClickable(true);
                    assignItem.setCaption("日期输入格式如“2008/08/08”");
                    assignItem.setSuffix("变量");
                    assignItem.setUnit("selectDateVariate");
                    assignItem.setExpandable(true);
                } else if (v.getType() == 8) {
                    assignItem.setClickable(true);
                    assignItem.setCaption("时间输入格式如“00:00:00”");
                    assignItem.setSuffix("变量");
                    assignItem.setUnit("selectTimeVariate");
                    assignItem.setExpandable(true);
                }
                items.add(assignItem);
            } else if (s.getOperateType() == 3) {
                items.addAll(buildArrayOperateItems(70, v));
            }
        }

        return createViews(items);
    }

    @Override
    public void onExitHook() {
        super.onExitHook();
        // Despite its name, this hook is where operateState and both option tables are built. Each
        // call starts from a fresh CompareConfig read from the page record, and put replaces any
        // earlier table for the same key.
        operateState = new CompareConfig(getPageRecord());
        {
            LinkedHashMap<Integer, Pair<String, String>> numberOperateOptions = new LinkedHashMap<>();
            // For type 1, insertion order makes 1 the fallback operate type; for type 2 it is 5.
            numberOperateOptions.put(1, new Pair<>("1", "运算赋值"));
            numberOperateOptions.put(2, new Pair<>("2", "用户输入赋值"));
            numberOperateOptions.put(3, new Pair<>("3", "组操作"));
            operateOptions.put(1, numberOperateOptions);

            LinkedHashMap<Integer, Pair<String, String>> textOperateOptions = new LinkedHashMap<>();
            textOperateOptions.put(5, new Pair<>("5", "修改文本"));
            textOperateOptions.put(2, new Pair<>("2", "用户输入赋值"));
            textOperateOptions.put(3, new Pair<>("3", "组操作"));
            operateOptions.put(2, textOperateOptions);

            LinkedHashMap<Integer, Pair<String, String>> assignOperateOptions = new LinkedHashMap<>();
            assignOperateOptions.put(4, new Pair<>("4", "更新值"));
            assignOperateOptions.put(2, new Pair<>("2", "用户输入赋值"));
            operateOptions.put(4, assignOperateOptions);
            // Types 4 and 8 share the same map instance, so a change to one applies to both.
            operateOptions.put(8, assignOperateOptions);

            // 仅支持组操作
            LinkedHashMap<Integer, Pair<String, String>> objectOperateOptions = new LinkedHashMap<>();
            objectOperateOptions.put(3, new Pair<>("3", "组操作"));
            operateOptions.put(16, objectOperateOptions);

        }
        {
            LinkedHashMap<Integer, Pair<String, String>> updateOperateOptions = new LinkedHashMap<>();
            // Types 1 and 2 list the two delete operations first, so 3 becomes the fallback array
            // type. They differ only in their last entry: 5 for type 1, 6 for type 2.
            updateOperateOptions.put(3, new Pair<>("3", "删除组头元素"));
            updateOperateOptions.put(4, new Pair<>("4", "删除组尾元素"));
            updateOperateOptions.put(1, new Pair<>("1", "组头插入"));
            updateOperateOptions.put(2, new Pair<>("2", "组尾插入"));
            updateOperateOptions.put(5, new Pair<>("5", "组运算赋值"));
            arrayOperateOptions.put(1, updateOperateOptions);
            updateOperateOptions = new LinkedHashMap<>();
            updateOperateOptions.put(3, new Pair<>("3", "删除组头元素"));
            updateOperateOptions.put(4, new Pair<>("4", "删除组尾元素"));
            updateOperateOptions.put(1, new Pair<>("1", "组头插入"));
            updateOperateOptions.put(2, new Pair<>("2", "组尾插入"));
            updateOperateOptions.put(6, new Pair<>("6", "组修改文本"));
            arrayOperateOptions.put(2, updateOperateOptions);

            // Types 4 and 8 get an empty table; it is non-null, so ensureArrayOperateType still
            // consults it.
            LinkedHashMap<Integer, Pair<String, String>> dateArrayOperateOptions = new LinkedHashMap<>();
            arrayOperateOptions.put(4, dateArrayOperateOptions);
            arrayOperateOptions.put(8, dateArrayOperateOptions);

            updateOperateOptions = new LinkedHashMap<>();
            updateOperateOptions.put(3, new Pair<>("3", "删除组头元素"));
            updateOperateOptions.put(4, new Pair<>("4", "删除组尾元素"));
            arrayOperateOptions.put(16, updateOperateOptions);
        }
    }

    @Override
    public void onVariateSelectedHook(String name, BaseVariate variable) {
        super.onVariateSelectedHook(name, variable);
        // A new target variable invalidates both the expressions and the prompt text, so they are
        // cleared and no span is inserted.
        if ("selectVariate".equals(name)) {
            // 更换变量后，清空表达式和提示文案
            operateState.setCalculateExpressions(null);
            operateState.setInputTips(null);
            onDismissed();
            return;
        }
        boolean numberEditor = false;
        if (operateState.getOperateType() == 3) {
            if (operateState.getArrayOperateType() == 1 ||
                    operateState.getArrayOperateType() == 2 ||
                    operateState.getArrayOperateType() == 7) {
                numberEditor = true;
            }
        } else if (operateState.getOperateType() == 4) {
            numberEditor = true;
        }
        // Any other picker inserts the chosen variable as a span into expressionInput, flagged
        // with the same mode test that onEditTextChanged uses.
        insertVariateSpan("expressionInput", variable, numberEditor);
    }

    @Override
    public void onViewLabelChanged(View view, String name) {
        // Each picker unit name opens the variable picker with its own filter arguments. The date
        // and time pickers also receive the variable currently held in the expressionInput span.
        if ("selectVariate".equals(name)) {
            openVariatePicker(name, 0, 3);
        } else if ("selectNumberVariate".equals(name)) {
            openVariatePicker(name, 1, 0);
        } else if ("selectTextVariate".equals(name)) {
            openVariatePicker(name, 15, 0);
        } else if ("selectDateVariate".equals(name)) {
            openVariatePickerFor(name, 4, 0, getVariateFromSpan("expressionInput"));
        } else if ("selectTimeVariate".equals(name)) {
            openVariatePickerFor(name, 8, 0, getVariateFromSpan("expressionInput"));
        } else {
            super.onViewLabelChanged(view, name);
        }
    }

    @Override
    public void applySelectorValue(String name, FormField<String> item) {
        if ("selectVariate".equals(item.getName())) {
            // The chosen key is written to the page record, which is what createVariateItem reads
            // when variateItem is first created.
            getPageRecord().setUseVariateKey(item.getValueAsString());
        } else if ("userInput".equals(item.getName())) {
            // The prompt text is stored as typed; trimming only happens during validation.
            operateState.setInputTips(item.getValueAsString());
        } else {
            super.applySelectorValue(name, item);
        }
    }
}
