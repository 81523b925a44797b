package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

/**
 * Task that needs to be executed for the {@link io.prinedex.proximiiolibrary.ProximiioServiceAPI}.
 */
class ProximiioAPITask {
    private static final String TAG = "ProximiioAPITask";

    private final String methodName;
    @Nullable
    private final Object[] parameters;
    @Nullable
    private final Class[] types;

    /**
     * Set the task to be executed for the {@link io.prinedex.proximiiolibrary.ProximiioServiceAPI}
     * @param methodName Method of the service to call
     * @param parameters parameters for the method, can be null if none.
     * @param types Types of the parameters for the method, can be null if none.
     */
    ProximiioAPITask(String methodName, @Nullable Object[] parameters, @Nullable Class[] types) {
        this.methodName = methodName;
        this.parameters = parameters;
        this.types = types;
    }


    /**
     * Execute the method delivered to this {@link ProximiioAPITask}.
     * @param instance the current {@link io.prinedex.proximiiolibrary.ProximiioServiceAPI} instance
     */
    void execute(ProximiioServiceAPI instance) {
        try {
            // The lookup matches the exact declared parameter types, so a primitive parameter
            // needs int.class rather than Integer.class. A null types array selects the
            // no-argument overload.
            java.lang.reflect.Method method = ProximiioServiceAPI.class.getDeclaredMethod(methodName, types);
            // A null parameters array is accepted by invoke for a method with no parameters.
            method.invoke(instance, parameters);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Failed to process API task! (" + methodName + ")", e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
