package com.velredor.app.ui.breeder

import androidx.lifecycle.ViewModelProvider

/**
 * Creates BreederViewModel through its no-argument constructor; BaseViewModel injects its HorseApi.
 */
class BreederViewModelFactory : ViewModelProvider.NewInstanceFactory()
