package com.velredor.app.ui.broodmare

import androidx.lifecycle.ViewModelProvider

/**
 * Creates BroodmareListViewModel through its no-argument constructor; BaseViewModel injects its HorseApi.
 */
class BroodmareListViewModelFactory : ViewModelProvider.NewInstanceFactory()
