package com.MelroLio.TonyRobbinsMotivationalApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for services under Robolectric, which runs none by itself: creates the
 * app's real services, registers their binders for bindService, and hands each recorded
 * startService intent to the service it names, idling the main looper between steps.
 */
public final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private int startId;

    private static final String[] BIND_ACTIONS = {null,
            "com.MelroLio.TonyRobbinsMotivationalApp.audio.action.START",
            "com.MelroLio.TonyRobbinsMotivationalApp.audio.action.PLAY",
            "com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.START"};

    /** Hosts the classes: each is registered for bindService before any of them is created. */
    @SafeVarargs
    public ServiceHost(Class<? extends Service>... classes) {
        for (Class<? extends Service> cls : classes)
            register(cls);
        for (Class<? extends Service> cls : classes)
            services.get(cls.getName()).create();
    }

    /** Creates cls (destroying an earlier instance) and registers its binder. */
    public <T extends Service> T start(Class<T> cls) {
        T service = register(cls);
        services.get(cls.getName()).create();
        return service;
    }

    private <T extends Service> T register(Class<T> cls) {
        ServiceController<? extends Service> old = services.remove(cls.getName());
        if (old != null)
            old.destroy();
        ServiceController<T> controller = Robolectric.buildService(cls);
        services.put(cls.getName(), controller);
        // bindService matches a binding by the intent's action and component, so the service is
        // registered under each action with which the app binds its services.
        for (String action : BIND_ACTIONS) {
            bindable(new Intent(action, null, app, cls));
        }
        return controller.get();
    }

    /** Lets bindService with exactly this intent reach the hosted service that it names. */
    public void bindable(Intent intent) {
        Service service = services.get(intent.getComponent().getClassName()).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> cls) {
        return (T) services.get(cls.getName()).get();
    }

    /** Hands every recorded started-service intent to its service; others are dropped. */
    public void drain() {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = intent.getComponent() == null ? null
                    : services.get(intent.getComponent().getClassName());
            if (controller != null)
                controller.get().onStartCommand(intent, 0, ++startId);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Collects the local broadcasts with these actions, as the screens' receivers hear them, until
     * destroy unregisters the receiver (LocalBroadcastManager outlives a test).
     */
    public List<Intent> listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
            filter.addAction(action);
        final List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return received;
    }

    /** The last of the received broadcasts whose action ends with name, or null. */
    public static Intent last(List<Intent> received, String name) {
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i).getAction().endsWith(name))
                return received.get(i);
        return null;
    }

    /** Drains until done holds, for up to 10 s, so worker threads can finish. */
    public void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        drain();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the services");
            Thread.sleep(10);
            drain();
        }
    }

    /** Unregisters the receivers and destroys the services, last created first. */
    public void destroy() {
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        receivers.clear();
        Object[] controllers = services.values().toArray();
        for (int i = controllers.length - 1; i >= 0; i--)
            ((ServiceController<?>) controllers[i]).destroy();
        services.clear();
        drain();
    }
}
