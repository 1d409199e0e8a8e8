/*
 * Shows three introductory slides to a user who is not signed in, then leads to the login
 * destination. onViewCreated first checks SecurePreferences and navigates away at once for a
 * signed-in user. Otherwise it gives the ViewPager2 an inline adapter over slides, adds one dot
 * per slide, and redraws the dots on each page change. Next advances one page, or on the last page
 * navigates as Skip does. The binding is valid only between onCreateView and onDestroyView.
 */
package com.cyridor.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.cyridor.app.R
import com.cyridor.app.data.SecurePreferences
import com.cyridor.app.databinding.FragmentOnboardingBinding

class OnboardingFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment holds no views once its
     * view is gone; reading binding outside that span throws.
     */
    private var _binding: FragmentOnboardingBinding? = null
    private val binding get() = _binding!!

    /**
     * Each triple is image, title and description; the list's size sets the page count, the dot
     * count, and the point where Next navigates away.
     */
    private val slides = listOf(
        Triple(R.drawable.slide1, "Back up your memories", "Select photos and videos and keep them safe in your Telegram Saved Messages."),
        Triple(R.drawable.slide2, "Encrypted on your phone", "Every backup is zipped and encrypted with your secret password before it leaves the device."),
        Triple(R.drawable.slide3, "Restore any time", "Download a backup and restore its files, with a check for files you already have.")
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentOnboardingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A signed-in user passes straight on; the login screen forwards to home.
        if (SecurePreferences.isLoggedIn(requireContext())) {
            goToLogin()
            // Returning here skips building the pager, so no adapter or listeners are set on a
            // view that is being left.
            return
        }

        binding.viewPager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_onboarding_page, parent, false)
            ) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // position stays below slides.size, because getItemCount returns that size.
                val (image, title, description) = slides[position]
                holder.itemView.findViewById<ImageView>(R.id.imgIllustration).setImageResource(image)
                holder.itemView.findViewById<TextView>(R.id.tvTitle).text = title
                holder.itemView.findViewById<TextView>(R.id.tvDescription).text = description
            }

            override fun getItemCount() = slides.size
        }

        // Dots are added in slide order, so child i belongs to page i; LayoutParams and setMargins
        // take raw pixels here.
        slides.forEach { _ ->
            binding.dotsContainer.addView(ImageView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(24, 24).apply { setMargins(8, 0, 8, 0) }
            })
        }
        // Every dot is reset on each selection, so only the dot at position shows dot_active.
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                for (i in slides.indices) {
                    (binding.dotsContainer.getChildAt(i) as ImageView).setImageResource(
                        if (i == position) R.drawable.dot_active else R.drawable.dot_inactive
                    )
                }
            }
        })

        binding.btnNext.setOnClickListener {
            val next = binding.viewPager.currentItem + 1
            // With three slides, Next on page 0 goes to page 1 and on page 1 goes to page 2; on
            // page 2 it computes 3, which is not below 3, so it navigates instead.
            if (next < slides.size) binding.viewPager.currentItem = next else goToLogin()
        }
        binding.btnSkip.setOnClickListener { goToLogin() }
    }

    private fun goToLogin() {
        findNavController().navigate(R.id.action_onboarding_to_login)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
