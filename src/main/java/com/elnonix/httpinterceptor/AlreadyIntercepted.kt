package com.elnonix.httpinterceptor

/**
 * Sentinel value used to tag a [Request] once the interceptor has processed it,
 * preventing double-processing when the same request passes through multiple instances.
 */
object AlreadyIntercepted
