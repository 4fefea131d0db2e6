package com.velredor.app.ui.stallion

import androidx.lifecycle.ViewModelProvider

/**
 * Creates StallionViewModel through its no-argument constructor; BaseViewModel injects its HorseApi.
 */
class StallionListViewModelFactory : ViewModelProvider.NewInstanceFactory()
