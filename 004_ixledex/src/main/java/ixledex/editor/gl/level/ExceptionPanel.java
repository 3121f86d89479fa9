/*
 * Queues exceptions reported through log and shows them one at a time in an animated panel. Each
 * panel shows a header, a filtered stack trace and, when known, the failing game object and its
 * matching components. buildEntry turns each throwable into an ExceptionEntry, log pushes it onto
 * pendingExceptions, and showNext pops the next entry into currentException and fills the bound
 * widgets. The hide button advances the queue, and the open button inspects currentGameObject.
 * update runs every frame, derives the slide-in and fade-out from currentException, and calls
 * reset once a fade-out completes.
 */
package ixledex.editor.gl.level;

import app.AppContext;
import app.ComponentDescriptor;
import app.Bound;
import app.Lazy;
import app.ProjectPanels;
import app.SceneNode;
import app.ScriptBehaviour;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.GameObjectException;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.anim.WidgetAnimator;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.ArrayDeque;
import java.util.NoSuchElementException;

/**
 * Shows exceptions thrown by game objects and scripts.
 */
@Lazy
@WidgetXml("/ixledex/editor/gl/level/exception-panel.ui.xml")
public class ExceptionPanel extends Panel implements WidgetAnimator<ExceptionPanel> {
    /**
     * Snapshot of one reported exception. gameObject stays null when the throwable was not a
     * GameObjectException or the level has no node for its object, and components stays empty
     * unless buildEntry matches a frame.
     */
    static final class ExceptionEntry {
        SceneNode gameObject;
        final Array<ComponentDescriptor> components = new Array<>();
        String exceptionType;
        String message;
        StackTraceElement[] stackTrace;
    }

    @Bound
    private AppContext levelService;

    @Bound
    private BonzaiEditor editor;

    @Bound
    private ProjectPanels gameObjectOpener;

    /**
     * Pending exceptions to display.
     */
    private final ArrayDeque<ExceptionEntry> pendingExceptions = new ArrayDeque<>();

    /**
     * The current displayed exception or null.
     */
    private ExceptionEntry currentException;

    /**
     * Node opened by the open button; showNext sets it together with currentException, and reset
     * clears it.
     */
    private SceneNode currentGameObject;

    @BindToName("exception-message")
    private Label messageLabel;

    @BindToName("exception-components")
    private List<String> componentList;

    @BindToName("exception-trace")
    private TextField traceField;

    @BindToName("exception-open")
    private Label openButton;

    @BindToName("exception-hide")
    private Label hideButton;

    /** The time in millisecond it takes to fade in/out this panel. */
    private static final int FADE_DURATION_MS = 750;

    /** The baseY location where the panel is on and is animated to. */
    private int baseY;

    /** The time animated. */
    private int fadeTime = 0;

    /**
     * Logs the given exception and shows a message to the user.
     * 
     * @param e The throwable to log and show.
     */
    public void log(Throwable e) {
        // The entry is built before queueing, so the scene lookup and logging happen at report
        // time even while another exception is on screen.
        ExceptionEntry entry = buildEntry(editor, e);
        // push and pop both work at the head of the deque, so when several exceptions wait, the
        // newest one is shown next.
        pendingExceptions.push(entry);
        // While an entry is displayed, a new one waits until the hide button calls showNext.
        if (currentException == null) {
            showNext();
        }
    }

    /**
     * A pre {@link ExceptionEntry} building routine.
     * 
     * @param editor The editor used to look up the failing game object.
     * @param e The throwable to log and show.
     * @return The built exception entry.
     */
    private static ExceptionEntry buildEntry(BonzaiEditor editor, Throwable e) {
        ExceptionEntry entry = new ExceptionEntry();
        // A GameObjectException is unwrapped: its game object is mapped to the level's scene node,
        // and the rest of the entry describes its cause.
        if (e instanceof GameObjectException) {
            GameObjectException goE = (GameObjectException) e;
            GameObject gameObject = goE.gameObject;
            entry.gameObject = editor.getCurrentLevel().getLevel().findByObject(gameObject);
            e = goE.getCause();
        }

        entry.exceptionType = e.getClass().getSimpleName();
        entry.message = e.getMessage();
        entry.stackTrace = e.getStackTrace();

        if (entry.gameObject != null) {
            String behaviourClassName = ScriptBehaviour.class.getName();
            // Frames are scanned from the top, and the loop ends after the first frame with any
            // match, so components holds the descriptors of one frame only.
            for (int i = 0; i < entry.stackTrace.length && entry.components.isEmpty(); i++) {
                String frameClass = entry.stackTrace[i].getClassName();
                // The first frame in the ixledex.editor package ends the scan, so editor callers
                // are never matched against components.
                if (frameClass.startsWith("ixledex.editor")) {
                    break;
                }
                for (ComponentDescriptor descriptor : entry.gameObject.getDescriptors()) {
                    if (descriptor.getClassName().equals(frameClass)) {
                        entry.components.add(descriptor);
                    } else if (descriptor.getClassName().equals(behaviourClassName)) {
                        String scriptClass = ((ScriptBehaviour) entry.gameObject.getComponent(descriptor)).getClassName();
                        if (scriptClass.equals(frameClass)) {
                            entry.components.add(descriptor);
                        }
                    }
                }
            }
        }
        // Logs the unwrapped cause rather than the GameObjectException wrapper.
        Log.printStack(e);
        return entry;
    }

    private void reset() {
        // Returns the panel to its idle state; update calls this once a fade-out reaches zero, and
        // clear calls it to hide the panel at once.
        currentException = null;
        currentGameObject = null;
        componentList.setElements((Object[]) null);
        traceField.setText(null);
        setVisible(false);
    }

    private void showNext() {
        ExceptionEntry entry;
        try {
            // An empty deque makes pop throw; clearing currentException then lets update fade the
            // panel out and reset it.
            entry = pendingExceptions.pop();
        } catch (NoSuchElementException ignored) {
            currentException = null;
            return;
        }
        currentException = entry;

        StringBuilder traceStringBuilder = new StringBuilder(); {
            // Append exception header.
            traceStringBuilder.append(entry.exceptionType);
            if (entry.message != null) {
                traceStringBuilder.append(": ").append(entry.message);
            }

            // Append selected stacktrace.
            String behaviourClassName = ScriptBehaviour.class.getName();
            // As in buildEntry, trace lines stop at the first editor frame, so the field shows
            // only the frames above it.
            for (int i = 0; i < entry.stackTrace.length; i++) {
                StackTraceElement element = entry.stackTrace[i];
                if (element.getClassName().startsWith("ixledex.editor")) {
                    break;
                }
                traceStringBuilder.append("\nat ").append(formatFrame(element));
            }

            // Update components list.
            int componentCount = entry.components.size();
            String[] componentData = new String[componentCount];
            for (int i = 0; i < componentData.length; i++) {
                ComponentDescriptor descriptor = entry.components.get(i);
                componentData[i] = descriptor.toString();
                if (descriptor.getClassName().equals(behaviourClassName)) {
                    entry.gameObject.getComponent(descriptor);
                }
            }

            // Update main message.
            StringBuilder messageBuilder = new StringBuilder();
            // The header names the game object when one was resolved, with the component wording
            // if a frame matched; without a game object the generic script text is used.
            if (entry.gameObject != null) {
                String gameObjectName = entry.gameObject.getName2();
                if (entry.components.isEmpty()) {
                    messageBuilder.append(EditorText.gameObjectException.format(gameObjectName));
                } else {
                    messageBuilder.append(EditorText.componentException.format(gameObjectName));
                }
            } else {
                messageBuilder.append(EditorText.scriptException);
            }
            messageLabel.setText(messageBuilder.toString());
            componentList.setElements(componentData);
            componentList.setVisible(componentCount > 0);
            traceField.setText(traceStringBuilder.toString());

            // The open button appears only when there is a node to inspect.
            openButton.setVisible(entry.gameObject != null);
            currentGameObject = entry.gameObject;
            setVisible(true);
        }
    }

    /**
     * Returns the string representation of the given stack trace element.
     * 
     * @param element The given element.
     * @return A string describing this element.
     */
    private static String formatFrame(StackTraceElement element) {
        String fileName = element.getFileName();
        int line = element.getLineNumber();
        String classMethod = element.getClassName() + "." + element.getMethodName();
        if (fileName != null) {
            classMethod += line >= 0 ? "(" + fileName + ":" + line + ")" : "(" + fileName + ")";
        }
        return classMethod;
    }

    public void clear() {
        // Drops every queued entry and hides the panel at once, without a fade-out.
        pendingExceptions.clear();
        reset();
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
        openButton.setTextObject(EditorText.openGameObject);
        hideButton.setTextObject(Strings.hide);

        openButton.addActionListener(event -> {
            gameObjectOpener.inspectGameObject(currentGameObject, true);
        });
        hideButton.addActionListener(event -> {
            // Hiding advances to the next queued exception; with none left, the panel fades out.
            showNext();
        });

        addAnimator(this);
        // The laid-out Y position is read before any animation moves the panel, and update slides
        // the panel relative to it.
        baseY = getLocationY();
    }

    @Override
    public final void update(ExceptionPanel widget, long dt) {
        // Fading out: fadeTime counts down to zero and opacity follows it, so with 375 ms left of
        // 750 the opacity is 0.5.
        if (currentException == null) {
            fadeTime = MathFunc.max(fadeTime - (int)dt, 0);
            float animFactor = MathFunc.clamp(fadeTime / (float) FADE_DURATION_MS, 0.f, 1.f);
            widget.setLocation(-1, baseY);
            widget.setOpacity(animFactor);
            if (fadeTime == 0) {
                // Fully faded out: hides the panel and clears its widgets.
                widget.reset();
            }
        } else {
            // Showing: fadeTime counts up to 750 ms and the panel is offset by (factor - 1) times
            // its on-screen height at full opacity. At 375 ms and a height of 200 the offset is
            // -100, and at 750 ms the panel sits at baseY.
            fadeTime = MathFunc.min(fadeTime + (int)dt, FADE_DURATION_MS);
            float animFactor = MathFunc.clamp(fadeTime / (float) FADE_DURATION_MS, 0.f, 1.f);
            widget.setLocation(-1, baseY + (int) ((animFactor - 1.f) * getHeightOnScreen()));
            widget.setOpacity(1.f);
        }
    }
}
