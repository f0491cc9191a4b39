package xyz.obnorel.client.desktop

import xyz.obnorel.client.api.NewsDto

/** The desktop application's channel badge, delegating to the shared home rules. */
fun channelBadgeFor(news: NewsDto?, visited: Boolean, lastSeenPostId: Long): Int =
    xyz.obnorel.client.design.present.channelBadgeFor(news, visited, lastSeenPostId)
