// Stand-in for the Incognia SDK's Result: a value, or a failure without one.
package com.incognia

class Result<T>(val result: T?, val isSuccessful: Boolean)
