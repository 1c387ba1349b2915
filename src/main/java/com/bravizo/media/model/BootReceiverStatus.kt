/*
 * Which boot-related broadcast was received, if any, or an error.
 */
package com.bravizo.media.model

enum class BootReceiverStatus {
    NOT_TRIGGERED,
    BOOT_COMPLETED_RECEIVED,
    LOCKED_BOOT_COMPLETED_RECEIVED,
    PACKAGE_REPLACED_RECEIVED,
    USER_UNLOCKED_RECEIVED,
    QUICK_BOOT_RECEIVED,
    ERROR
}
