/*
 * Walks a fixed list of group ids in order. currentGroupId returns the id at the cursor, or null
 * once advance has passed the last id, and both methods synchronize on the instance.
 */
package com.jalrarix.monsterble.group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GroupIdCursor {
    private List<String> groupIds;
    private int cursor;

    public GroupIdCursor(Collection<String> groupIdStrings) {
        // The copy fixes the order of the collection's iteration at construction.
        this.groupIds = new ArrayList<>(groupIdStrings);
        this.cursor = 0;
    }

    protected synchronized String currentGroupId() {
        if (cursor >= groupIds.size()) {
            return null;
        }
        return groupIds.get(cursor);
    }

    protected synchronized void advance() {
        cursor++;
    }
}
