/*
 * Five lifecycle states of the connection, published lowercased by VpnStateHolder.toMap.
 */
package app.connection;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    ERROR
}
