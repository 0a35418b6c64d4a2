/*
 * Test helper that starts the JavaFX toolkit once per JVM and moves every UI access onto the FX
 * thread through `call`. Tests find nodes by id in the showing windows, fire buttons, poll
 * conditions, and read or close message boxes. `reset` and `closeWindows` hide every window
 * between tests and remove the stored state, so each test starts the program fresh with
 * `startMain`. `acceptSaveDialog` drives a native dialog from outside the JVM with an external
 * window command.
 */
package com.velnoren;

import static org.junit.jupiter.api.Assertions.fail;

import com.velnoren.controllers.Main;
import com.velnoren.util.ResourceBundleUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test helper: runs the program's own views on the JavaFX thread (under Xvfb) and answers its
 * dialogs as a user would.
 */
public final class Fx {
    public static final String HOME = System.getProperty("user.home");
    public static final String TMP = System.getProperty("java.io.tmpdir");
    /**
     * Path of the label image file that tests write before a scan; reset deletes it.
     */
    public static final String LABEL = System.getProperty("stubs.label");

    static {
        // The directories are created up front so the program's stored objects and the .ser
        // cleanup in reset have a place to live.
        new File(HOME).mkdirs();
        new File(TMP).mkdirs();
        // Platform.startup may be called only once per JVM, and the static block guarantees that.
        Platform.startup(() -> { });
        // Without this, hiding the last window in closeWindows would shut the FX thread down, and
        // later tests could not show a window.
        Platform.setImplicitExit(false);
    }

    private Fx() {
    }

    public static <T> T call(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        // On the FX thread itself, runLater followed by get would wait for a task queued behind
        // the current one and hang until the timeout. Running the task directly avoids that.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
        try {
            // Each failure becomes an AssertionError that fails the calling test: a timeout after
            // 30 s, an exception from the callable (wrapped by FutureTask) or an interrupt.
            return task.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void run(Runnable runnable) {
        call(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Polls the condition on the FX thread every 100 ms. The test fails once about 20 s have
     * passed without the condition becoming true.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            sleep(100);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Closes every window and forgets the stored preferences, credentials and language. */
    public static void reset() throws IOException {
        closeWindows();
        for (File f : new File(TMP).listFiles((dir, name) -> name.endsWith(".ser"))) {
            f.delete();
        }
        Files.deleteIfExists(Paths.get(LABEL));
        // Resets the program's language to the first supported one, so a language chosen in one
        // test does not carry over to the next.
        run(() -> ResourceBundleUtil.setDefaultLocale(ResourceBundleUtil.getSupportedLanguages().get(0)));
    }

    public static void closeWindows() {
        run(() -> {
            // The windows are copied into an array first, because hiding a window removes it from
            // Window.getWindows, and doing that while iterating the live list would throw.
            for (Window window : Window.getWindows().toArray(new Window[0])) {
                window.hide();
            }
        });
    }

    /** Starts the program as its launcher does and returns its window. */
    public static Stage startMain() {
        // Main is built and started directly, because Application.launch can run only once per
        // JVM.
        return call(() -> {
            Stage stage = new Stage();
            new Main().start(stage);
            return stage;
        });
    }

    /**
     * Returns the first node with that id in any showing window, or null. The cast to T is
     * unchecked, so asking for the wrong node type fails with ClassCastException where the caller
     * uses the result.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T find(String id) {
        return (T) call(() -> {
            for (Window window : Window.getWindows()) {
                Node node = window.getScene() == null ? null : window.getScene().lookup("#" + id);
                if (node != null && window.isShowing()) {
                    return node;
                }
            }
            return null;
        });
    }

    public static void fire(String id) {
        // If no showing node has this id, button is null and the fire call below fails.
        ButtonBase button = find(id);
        run(button::fire);
    }

    /** Waits for a message box and returns its text. */
    public static String alertText() {
        waitFor(() -> alert() != null);
        return call(() -> alert().getContentText());
    }

    public static void closeAlert() {
        run(() -> alert().getScene().getWindow().hide());
    }

    /**
     * Only call this on the FX thread, as alertText and closeAlert do through call and run. Any
     * showing window whose root is a DialogPane counts as a message box.
     */
    private static DialogPane alert() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
                return (DialogPane) window.getScene().getRoot();
            }
        }
        return null;
    }

    /** Presses Return in the native save dialog of that title, as a user accepting its file name. */
    public static void acceptSaveDialog(String title) throws Exception {
        // With --sync the search waits until a window with that title exists, capped here at 20 s.
        // Its output lists window ids separated by whitespace, and the first one is taken.
        Process search = new ProcessBuilder("xdotool", "search", "--sync", "--name", title).start();
        if (!search.waitFor(20, TimeUnit.SECONDS)) {
            fail("no dialog " + title);
        }
        String window = new String(search.getInputStream().readAllBytes()).trim().split("\\s+")[0];
        // The pauses give the dialog time to settle, so the focus and the key press reach it.
        sleep(500);
        new ProcessBuilder("xdotool", "windowfocus", window).start().waitFor();
        sleep(300);
        new ProcessBuilder("xdotool", "key", "Return").start().waitFor();
    }
}
