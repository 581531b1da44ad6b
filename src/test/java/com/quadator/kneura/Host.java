package com.quadator.kneura;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.alrelin.android.sender0aar.AirFlyCastSender;
import com.quadator.kneura.activity.HomeFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import receiver.Receiver;

/**
 * Does the host's (Android's) part for the app under Robolectric, and no more: creates and binds
 * CastSenderService, delivers its start, grants permissions, answers activities started for a
 * result, and lets real time and the main looper run together.
 */
final class Host {
    static ServiceController<CastSenderService> service;
    private static final java.util.List<Receiver> receivers = new java.util.ArrayList<>();
    /** The calls made on the projection tokens handed out, by method name. */
    static final java.util.List<String> projectionCalls = new java.util.concurrent.CopyOnWriteArrayList<>();
    static ActivityController<AirFlyMainActivity> main;

    static AirFlyMainActivity launch() throws Exception {
        Field helper = SharePrefHelper.class.getDeclaredField("mSharePrefHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        SharePrefHelper.getInstance(app);
        // the manifest's install-time permissions, which Android grants with the app
        grant("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.INTERNET");
        service = Robolectric.buildService(CastSenderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CastSenderService.class), service.get().onBind(null));
        Thread.sleep(1500); // the service listens for receivers while the activity starts
        main = Robolectric.buildActivity(AirFlyMainActivity.class).setup();
        Intent start = shadowOf(app).getNextStartedService();
        if (start != null) {
            service.withIntent(start).startCommand(0, 1);
        }
        return main.get();
    }

    static AirFlyCastSender sender() {
        return ((CastSenderService.Binder) service.get().onBind(null)).getSender();
    }

    /**
     * Ends the sender's threads and sockets (the service's own onDestroy ends the process), stops
     * the receivers started, and then the panel's ping timer, which an answer still on its way may
     * have restarted and which would outlive the test.
     */
    static void shutdown() {
        if (service != null) {
            sender().destroy();
            service = null;
        }
        receivers.forEach(Receiver::stop);
        receivers.clear();
        if (main != null) {
            try {
                run(300);
                Field panel = AirFlyMainActivity.class.getDeclaredField("mHomeFragment");
                panel.setAccessible(true);
                ((HomeFragment) panel.get(main.get())).stopPingReceiverServer();
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
            main = null;
        }
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Runs the main looper alongside real time until the condition holds, or fails after timeoutMs. */
    static void runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            run(50);
        }
    }

    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Answers the newest activity started for a result by activity. */
    static Intent answer(Activity activity, int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        return request.intent;
    }

    /** The screen capture consent's result, carrying the projection token as Android's does. */
    static Intent projectionConsent() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return token;
                    }
                    projectionCalls.add(method.getName());
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        token.attachInterface(projection, IMediaProjection.class.getName());
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", (IBinder) token);
        return data;
    }

    static Receiver receiver(String... settings) throws Exception {
        java.util.Map<String, String> map = new java.util.HashMap<>();
        for (String setting : settings) {
            map.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        map.putIfAbsent("out", java.nio.file.Files.createTempDirectory("receiver").toString());
        Receiver receiver = new Receiver(map);
        receiver.start();
        receivers.add(receiver);
        return receiver;
    }
}
