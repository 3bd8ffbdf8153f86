/*
 * Supplies default scan view initialization parameters, built with their no-argument constructor.
 */
package io.anyline2.sdk.extension

import io.anyline.plugin.config.ScanViewInitializationParameters

fun provideDefaultScanViewInitializationParameters(): ScanViewInitializationParameters = ScanViewInitializationParameters()
