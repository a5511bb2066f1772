/*
 * Runs every task on a fixed pool of four threads; extra tasks wait in its queue.
 */
package com.alletia.meemo.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The app's shared background pool. */
object AsyncRunner {
    private val pool: ExecutorService = Executors.newFixedThreadPool(4)

    @JvmStatic
    fun execute(task: () -> Unit) {
        pool.execute(task)
    }
}
