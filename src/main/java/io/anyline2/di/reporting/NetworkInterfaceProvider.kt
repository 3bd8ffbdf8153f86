package io.anyline2.di.reporting

import io.anyline2.reporting.NetworkImplementation

/** Provides the library's network implementation. */
object NetworkInterfaceProvider {
    fun provideNetworkInterface() = NetworkImplementation()
}
