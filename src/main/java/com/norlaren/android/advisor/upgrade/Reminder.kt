package com.norlaren.android.advisor.upgrade

/**
 * The reminder part of BlockManager; nothing reads a flag of it yet.
 */
class Reminder
