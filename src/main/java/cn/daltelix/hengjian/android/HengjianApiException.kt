/*
 * Reports an API failure that carries only a message text.
 */
package cn.daltelix.hengjian.android

class HengjianApiException(message: String) : Exception(message)
