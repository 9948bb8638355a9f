/*
 * Holds a copy-on-write listener list, an enabled flag, an optional Function0 callback, and an owner
 * tagged by kind. Both owner constructors go through the boolean constructor: the MainActivity
 * owner starts enabled, and the FragmentManager owner starts disabled.
 */
package app.handlers;

import androidx.fragment.app.FragmentManager;

import com.sncsk.SNCSKofficial.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function0;

public final class ObserverHolder {
    public ObserverHolder(final MainActivity activity) {
        this(true);
        this.kind = 0;
        this.owner = activity;
    }
    public ObserverHolder(FragmentManager owner) {
        this(false);
        this.kind = 1;
        this.owner = owner;
    }

    /**
     * Copy-on-write means the list can be iterated while listeners are added or removed, without a
     * ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList listeners;

    public Function0 callback;

    public boolean enabled;

    // 0 when owned by MainActivity, 1 when owned by a FragmentManager.
    public int kind;

    public Object owner;

    /**
     * When this constructor is used directly, owner stays null and kind stays 0.
     */
    public ObserverHolder(final boolean enabled) {
        this.enabled = enabled;
        this.listeners = new CopyOnWriteArrayList<>();
    }
}
