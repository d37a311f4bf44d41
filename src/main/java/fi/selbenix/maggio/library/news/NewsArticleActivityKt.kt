/*
 * File-private names for the sign-in, paywall and purchase contexts of a purchase flow.
 */
@file:JvmName("NewsArticleActivityKt")

package fi.selbenix.maggio.library.news

private const val PURCHASE_FLOW_CONTEXT_SIGN_IN = "signin"
private const val PURCHASE_FLOW_CONTEXT_PAYWALL = "paywall"
private const val PURCHASE_FLOW_CONTEXT_PURCHASE = "purchase"
