/*
 * Classifies status codes by range: 2xx is success and 4xx/5xx is error, as in HTTP, so the
 * service's own codes 492 to 495 count as errors.
 */
package cn.quararen.common2.downloadmanager;

/**
 * Status rules of the download provider's "status" column.
 */
public final class Downloads {

    /**
     * 191: pending but paused, 193: running but paused.
     */
    public static boolean isStatusSuspended(int status) {
        return status == 191 || status == 193;
    }

    public static boolean isStatusSuccess(int status) {
        return status >= 200 && status < 300;
    }

    public static boolean isStatusError(int status) {
        return status >= 400 && status < 600;
    }

    private Downloads() {
    }
}
