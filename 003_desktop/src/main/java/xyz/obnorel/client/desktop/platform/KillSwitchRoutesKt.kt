package xyz.obnorel.client.desktop.platform

fun defaultRoutesToManaged(routes: List<DefaultRoute>, interfaceIndex: Int?): List<ManagedRoute> =
    routes.map { route ->
        ManagedRoute("0.0.0.0", "0.0.0.0", route.gateway, interfaceIndex, route.metric)
    }
