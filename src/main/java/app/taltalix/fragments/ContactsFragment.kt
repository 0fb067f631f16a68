package app.taltalix.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.taltalix.R

/**
 * The contacts page: MainActivity finds its lists and fills them once the contacts are fetched.
 */
class ContactsFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_contacts, container, false)

    companion object {
        fun newInstance() = ContactsFragment()
    }
}
