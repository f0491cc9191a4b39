package xyz.obnorel.client

/**
 * A server-connect outcome fetched ahead of time.
 */
public class PrefetchedConfig internal constructor(internal val outcome: ServerConnectOutcome)
