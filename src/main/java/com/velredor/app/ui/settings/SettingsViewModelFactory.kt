package com.velredor.app.ui.settings

import androidx.lifecycle.ViewModelProvider

/**
 * Creates SettingsViewModel through its no-argument constructor; BaseViewModel injects its HorseApi.
 */
class SettingsViewModelFactory : ViewModelProvider.NewInstanceFactory()
