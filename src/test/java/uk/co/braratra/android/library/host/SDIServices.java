package uk.co.braratra.android.library.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The system's handling of the app's services, which Robolectric leaves out: a started or
 * auto-created service is created once and gets each started intent in onStartCommand; bindings
 * connect to it while it runs, and one made without BIND_AUTO_CREATE waits until it runs; an
 * IntentService that has stopped itself is destroyed and its bindings are told so.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class SDIServices extends ShadowContextImpl {

    /**
     * One instance per component, whatever number of starts or bindings it gets.
     */
    private static final Map<ComponentName, Running> running = new HashMap<>();
    /**
     * Insertion order, so bindings are connected and told of a stop in the order they were made.
     */
    private static final Map<ServiceConnection, Binding> bindings = new LinkedHashMap<>();

    private static class Running {
        ServiceController<? extends Service> controller;
        IBinder binder;
        /**
         * Counts starts from 1. It is compared with the id the service last passed to stopSelf.
         */
        int lastStartId;
    }

    private static class Binding {
        final ComponentName component;
        final int flags;
        boolean connected;

        Binding(ComponentName component, int flags) {
            this.component = component;
            this.flags = flags;
        }
    }

    /**
     * The maps are static, so they must be cleared between tests.
     */
    @Resetter
    public static void reset() {
        running.clear();
        bindings.clear();
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        final ComponentName component = intent.getComponent();
        // Posted, since the system delivers starts later; the caller gets the component at once.
        post(() -> {
            Running service = ensureRunning(component);
            service.controller.get().onStartCommand(intent, 0, ++service.lastStartId);
        });
        return component;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        final Binding binding = new Binding(intent.getComponent(), flags);
        // Binding the same connection again replaces the earlier binding. The earlier posted
        // connect then finds a mismatch and does nothing.
        bindings.put(connection, binding);
        post(() -> {
            // Skipped if the connection was unbound or rebound before this runs.
            if (bindings.get(connection) == binding && !binding.connected) {
                if (running.containsKey(binding.component) || (flags & Context.BIND_AUTO_CREATE) != 0) {
                    ensureRunning(binding.component);
                    // ensureRunning only posts connects, so this binding connects now and the
                    // posted one finds it connected.
                    if (!binding.connected) {
                        connect(connection, binding);
                    }
                }
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        // Unbinding neither calls onServiceDisconnected nor stops the service.
        bindings.remove(connection);
    }

    /**
     * The running instance of the service, or null.
     */
    public static <T extends Service> T service(Class<T> serviceClass) {
        // Matched by class name; the first match wins.
        for (Map.Entry<ComponentName, Running> entry : running.entrySet()) {
            if (entry.getKey().getClassName().equals(serviceClass.getName())) {
                return serviceClass.cast(entry.getValue().controller.get());
            }
        }
        return null;
    }

    /**
     * Destroys each IntentService that stopped itself after its last intent and that no
     * auto-creating binding holds, telling its bindings that it is gone. Returns whether any was.
     */
    static boolean stopFinishedServices() {
        boolean stopped = false;
        // A copy, since entries are removed inside the loop.
        for (Map.Entry<ComponentName, Running> entry : new ArrayList<>(running.entrySet())) {
            Service service = entry.getValue().controller.get();
            // lastStartId > 0 keeps a service that was only bound from being stopped. Only a
            // stopSelf id equal to the last start counts, so a later start keeps it running.
            if (service instanceof IntentService && entry.getValue().lastStartId > 0
                    && shadowOf(service).getStopSelfId() == entry.getValue().lastStartId && !heldByAutoCreate(entry.getKey())) {
                running.remove(entry.getKey());
                service.onDestroy();
                // Only connected bindings are told; the bindings themselves stay, so they
                // reconnect if the service is created again.
                for (Map.Entry<ServiceConnection, Binding> binding : bindings.entrySet()) {
                    if (binding.getValue().component.equals(entry.getKey()) && binding.getValue().connected) {
                        binding.getValue().connected = false;
                        binding.getKey().onServiceDisconnected(entry.getKey());
                    }
                }
                stopped = true;
            }
        }
        return stopped;
    }

    private static boolean heldByAutoCreate(ComponentName component) {
        for (Binding binding : bindings.values()) {
            if (binding.component.equals(component) && (binding.flags & Context.BIND_AUTO_CREATE) != 0) {
                return true;
            }
        }
        return false;
    }

    private static Running ensureRunning(ComponentName component) {
        Running service = running.get(component);
        if (service == null) {
            service = new Running();
            try {
                service.controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No service " + component, e);
            }
            // onCreate is called directly: the controller's create() would run the main looper,
            // and with it the posted binds and starts, before this service is known
            service.controller.get().onCreate();
            // One binder is made per instance and shared by all its bindings.
            service.binder = service.controller.get().onBind(new Intent().setComponent(component));
            running.put(component, service);
            // Bindings that waited connect after what created the service, as the system
            // delivers them after the start that created it
            for (Map.Entry<ServiceConnection, Binding> binding : new ArrayList<>(bindings.entrySet())) {
                if (binding.getValue().component.equals(component)) {
                    post(() -> {
                        // Skipped if the binding was dropped or replaced, is already connected, or
                        // the service has since stopped.
                        if (bindings.get(binding.getKey()) == binding.getValue() && !binding.getValue().connected
                                && running.containsKey(component)) {
                            connect(binding.getKey(), binding.getValue());
                        }
                    });
                }
            }
        }
        return service;
    }

    private static void connect(ServiceConnection connection, Binding binding) {
        // Set before the callback, so a bind made inside onServiceConnected cannot connect the
        // same binding twice.
        binding.connected = true;
        connection.onServiceConnected(binding.component, running.get(binding.component).binder);
    }

    private static void post(Runnable runnable) {
        // Runs on the next idle of the main looper, never inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
