/*
 * Stand-in for the IndoorAtlas SDK's com.indooratlas.android.sdk.IARegion (IndoorAtlas is a cloud
 * positioning service, which these machines cannot reach).
 */
package com.indooratlas.android.sdk;

public class IARegion {
    public static final int TYPE_FLOOR_PLAN = 1;
    private static final int TYPE_VENUE = 2;

    private final int type;
    private final String id;

    private IARegion(int type, String id) {
        this.type = type;
        this.id = id;
    }

    public static IARegion floorPlan(String id) {
        return new IARegion(TYPE_FLOOR_PLAN, id);
    }

    public static IARegion venue(String id) {
        return new IARegion(TYPE_VENUE, id);
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public interface Listener {
        void onEnterRegion(IARegion region);

        void onExitRegion(IARegion region);
    }
}
