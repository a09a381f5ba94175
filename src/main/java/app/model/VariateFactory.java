/*
 * Builds standalone variates from a type code and a name, giving each scope 4. The built-in
 * current-date and current-time names are seeded with today's date or the current time at
 * creation. createDefaults returns one date variate (type 4) and one time variate (type 8).
 */
package app.model;

import util.ListUtils;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

public class VariateFactory {
    public BaseVariate createVariate(int type, String name) {
        if (name == null) {
            return null;
        }
        // A null from createByType is returned as is, so callers must handle an unknown type.
        BaseVariate v = BaseVariate.createByType(0,"", type);
        if (v != null) {
            v.setName(name);
            v.setScope(4);
            if (v instanceof DateVariate) {
                DateVariate var = (DateVariate) v;
                if (name.equals("当前日期")) {
                    LocalDate[] date = new LocalDate[]{LocalDate.now()};
                    // Stores today's date as yyyy/MM/dd. The value is fixed when created and
                    // doesn't change afterwards.
                    var.verifyDates(date);
                }
            } else if (v instanceof TimeVariate) {
                TimeVariate tv = (TimeVariate) v;
                if (name.equals("当前时间")) {
                    tv.saveTimes(new LocalTime[]{LocalTime.now()});
                }
            }
        }
        return v;
    }

    public List<BaseVariate> createDefaults() {
        return ListUtils.asList(new BaseVariate[]{
                createVariate(4, "当前日期"),
                createVariate(8, "当前时间")
        });
    }
}
