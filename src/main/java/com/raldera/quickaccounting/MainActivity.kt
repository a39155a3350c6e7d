/*
 * The app's start: creates the view model and shows the app shell.
 */
package com.raldera.quickaccounting

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.raldera.quickaccounting.ui.AppViewModel
import com.raldera.quickaccounting.ui.QuickAccountingApp

class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { QuickAccountingApp(viewModel) }
    }
}
