/*
 * Stand-in for Play services' com.google.android.gms.location.LocationSettingsRequest (Play
 * services is a host app on the device, which these machines lack).
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    final boolean needLocation;
    final boolean needBle;

    private LocationSettingsRequest(boolean needLocation, boolean needBle) {
        this.needLocation = needLocation;
        this.needBle = needBle;
    }

    public static final class Builder {
        private boolean needLocation;
        private boolean needBle;

        /**
         * The stand-in always lets the resolution be shown, so this is accepted and not used.
         */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public Builder setNeedBle(boolean needBle) {
            this.needBle = needBle;
            return this;
        }

        public Builder addLocationRequest(LocationRequest request) {
            needLocation = true;
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(needLocation, needBle);
        }
    }
}
