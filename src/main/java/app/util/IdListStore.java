package app.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The alarm runner's task id lists, one process-wide set: first the tasks queued to run, second
 * those waiting for the screen to unlock, third those whose unlock action runs first, fourth the
 * one task now running. Ids are removed by value.
 */
public final class IdListStore {

    private static final IdListStore INSTANCE = new IdListStore();

    private final List<Integer> firstIds = new ArrayList<>();
    private final List<Integer> secondIds = new ArrayList<>();
    private final List<Integer> thirdIds = new ArrayList<>();
    private final List<Integer> fourthIds = new ArrayList<>();
    private int currentId;

    private IdListStore() {
    }

    public static IdListStore getInstance() {
        return INSTANCE;
    }


    public void setCurrentId(int currentId) {
        this.currentId = currentId;
    }

    public List<Integer> getFirstIds() {
        return firstIds;
    }

    public List<Integer> getSecondIds() {
        return secondIds;
    }

    public List<Integer> getThirdIds() {
        return thirdIds;
    }

    public List<Integer> getFourthIds() {
        return fourthIds;
    }

    public void addFirstId(int id) {
        firstIds.add(id);
    }

    public void addSecondId(int id) {
        secondIds.add(id);
    }

    public void addThirdId(int id) {
        thirdIds.add(id);
    }

    public void addFourthId(int id) {
        fourthIds.add(id);
    }

    public void removeFirstId(int id) {
        firstIds.remove(Integer.valueOf(id));
    }

    public void removeThirdId(int id) {
        thirdIds.remove(Integer.valueOf(id));
    }

    public void removeFourthId(int id) {
        fourthIds.remove(Integer.valueOf(id));
    }

    public void clearFirstIds() {
        firstIds.clear();
    }

    public void clearSecondIds() {
        secondIds.clear();
    }

    public void clearThirdIds() {
        thirdIds.clear();
    }
}
