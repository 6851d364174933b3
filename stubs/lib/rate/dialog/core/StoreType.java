// Stand-in for the rating prompt library's store list (lib.rate.dialog.core, served by no
// registry); each store maps to the served AndroidRate library's store code.
package lib.rate.dialog.core;

public enum StoreType {
    GOOGLEPLAY(com.vorlonsoft.android.rate.StoreType.GOOGLEPLAY);

    final int code;

    StoreType(int code) {
        this.code = code;
    }
}
