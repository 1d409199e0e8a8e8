/*
 * Shows the terms text from resources as formatted HTML, with a back button that navigates up. The
 * view binding exists only between onCreateView and onDestroyView, and the binding getter throws
 * outside that window.
 */
package com.cyridor.app.ui

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.cyridor.app.R
import com.cyridor.app.databinding.FragmentTermsBinding

class TermsFragment : Fragment() {

    private var _binding: FragmentTermsBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentTermsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val content = getString(R.string.terms_content)
        // Newlines become <br> tags because HTML rendering would otherwise collapse them into
        // spaces, so line breaks in the resource survive.
        binding.tvTermsContent.text = Html.fromHtml(
            content.replace("\n", "<br>"),
            Html.FROM_HTML_MODE_COMPACT
        )

        binding.btnBack.setOnClickListener {
            findNavController().navigateUp()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
