// Stand-in of the platform: the state of a data entity: whether it was loaded from (or saved to) the database,
// and which properties count as changed by the user.
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {
    private boolean fromDatabase;
    private final Set<Integer> bizChanged = new HashSet<>();

    public boolean getFromDatabase() {
        return this.fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            this.bizChanged.add(ordinal);
        } else {
            this.bizChanged.remove(ordinal);
        }
    }
}
