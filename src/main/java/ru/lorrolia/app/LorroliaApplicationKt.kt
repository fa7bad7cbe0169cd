package ru.lorrolia.app

import android.app.Application

/**
 * Unchecked cast that throws ClassCastException unless this Application is an LorroliaApplication.
 */
fun Application.lorrolia(): LorroliaApplication = this as LorroliaApplication
