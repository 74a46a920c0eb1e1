/*
 * Shows a fax job's pages in a RecyclerView driven by a paged zoom-and-pan layout manager. While
 * resumed, it listens to the shared fax job, the shared status and the download registry, and each
 * event reloads the current job into the adapter. onPause removes all three listeners and clears
 * the preview cache directory, which onResume sets up again.
 */
package com.alsaro

import android.os.Bundle
import com.alsaro.view.PagedZoomPanLayoutManager
import databinding.ScreenPreviewBinding
import util.Registration

class ScreenPreview : BaseActivity()
{
    private lateinit var binding: ScreenPreviewBinding
    private lateinit var previewAdapter: PreviewAdapter

    /**
     * These hold the registrations from onResume so that onPause can remove them; they stay null
     * until the first resume.
     */
    private var jobListener: Registration? = null
    private var statusListener: Registration? = null
    private var downloadListener: Registration? = null

    private fun refreshPreview()
    {
        previewAdapter.setJob(Shared.get().propFaxJob.get())
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        binding = ScreenPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        previewAdapter = PreviewAdapter(binding.recyclerView)
        binding.recyclerView.layoutManager = PagedZoomPanLayoutManager()
        binding.recyclerView.adapter = previewAdapter
    }

    override fun onPause()
    {
        super.onPause()
        PreviewCache.clearCacheDir()
        Shared.get().propFaxJob.removeListener(jobListener)
        DownloadRegistry.unregister(downloadListener)
        Shared.get().propStatus.removeListener(statusListener)
    }

    override fun onResume()
    {
        super.onResume()

        jobListener = Shared.get().propFaxJob.addListener(this::refreshPreview)
        downloadListener = DownloadRegistry.register(this::refreshPreview)
        statusListener = Shared.get().propStatus.addListener(this::refreshPreview)

        PreviewCache.ensureCacheDir()
    }
}
