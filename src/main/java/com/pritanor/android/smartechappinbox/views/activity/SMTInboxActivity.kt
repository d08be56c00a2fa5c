package com.pritanor.android.smartechappinbox.views.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pritanor.android.smartechappinbox.views.fragment.SMTInboxFragment

/**
 * Shows the inbox. The intent's extras, such as "disableBack", become the inbox's arguments.
 */
class SMTInboxActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start. After recreation the fragment manager restores the inbox fragment
        // itself, and adding another would stack a second one.
        if (savedInstanceState == null) {
            val fragment = SMTInboxFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }
}
