/*
 * Wraps a device id string as an immutable value; instances with equal ids compare equal.
 */
package device

data class DeviceInfo(val id: String)
