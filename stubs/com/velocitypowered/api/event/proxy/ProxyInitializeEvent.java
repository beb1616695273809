// Stand-in for the Velocity proxy, which no registry here serves.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
