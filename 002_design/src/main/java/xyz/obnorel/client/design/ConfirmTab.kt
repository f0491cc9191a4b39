/*
 * Declares two tab values, PHONE then COMPUTER, so PHONE has ordinal 0.
 */
package xyz.obnorel.client.design

enum class ConfirmTab { PHONE, COMPUTER }
