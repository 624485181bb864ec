package com.gn.clean.codebase.service;

import android.app.Service;

/**
 * Base of the cleaning services that the app starts; each subclass does its own work in
 * onStartCommand and answers onBind itself.
 */
public abstract class BaseCleanService extends Service {
}
