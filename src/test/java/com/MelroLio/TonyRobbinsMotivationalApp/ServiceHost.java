package com.MelroLio.TonyRobbinsMotivationalApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.LinkedHashMap;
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
    private int startId;

    @SafeVarargs
    public ServiceHost(Class<? extends Service>... classes) {
        for (Class<? extends Service> cls : classes)
            start(cls);
    }

    /** Creates cls (destroying an earlier instance) and registers its binder. */
    public <T extends Service> T start(Class<T> cls) {
        ServiceController<? extends Service> old = services.remove(cls.getName());
        if (old != null)
            old.destroy();
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        services.put(cls.getName(), controller);
        T service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                service.onBind(new Intent(app, cls)));
        return service;
    }

    /**
     * The binder registered in start() answers every bind, so the last service started wins. This
     * lets bindService with exactly this intent reach the hosted service that it names, for example
     * when one service binds another from its onCreate.
     */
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

    /** Destroys the services, last created first. */
    public void destroy() {
        Object[] controllers = services.values().toArray();
        for (int i = controllers.length - 1; i >= 0; i--)
            ((ServiceController<?>) controllers[i]).destroy();
        services.clear();
        drain();
    }
}
