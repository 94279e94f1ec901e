/*
 * Value type compared by name, delay and manual together, so two rows with the same name but
 * different delays are not equal.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

/** One row of the server list: name, latency (null until measured) and manual flag. */
public final class ServerInfo {
    public final String name;
    public final Integer delay;
    public final boolean manual;

    public ServerInfo(String name, Integer delay, boolean manual) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.delay = delay;
        this.manual = manual;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ServerInfo)) {
            return false;
        }
        ServerInfo server = (ServerInfo) other;
        if (!Intrinsics.areEqual(this.name, server.name)) {
            return false;
        }
        // areEqual handles null, so two unmeasured rows match on delay.
        if (!Intrinsics.areEqual(this.delay, server.delay)) {
            return false;
        }
        return this.manual == server.manual;
    }

    @Override
    public int hashCode() {
        // This follows the usual 31-multiplier scheme, ((name*31 + delay)*31) + manual, with a
        // null delay counted as 0.
        return Boolean.hashCode(this.manual) + ((this.name.hashCode() * 31 + (this.delay == null ? 0 : this.delay.hashCode())) * 31);
    }

    @Override
    public String toString() {
        return "Server(name=" + this.name + ", delay=" + this.delay + ", manual=" + this.manual + ")";
    }
}
