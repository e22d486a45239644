/*
 * Holds the UI state for image generation and face swapping, backed by a fixed catalog of use
 * cases and the gallery DAO. Screens read the Compose state fields and call generateImage or
 * refaceImage from a coroutine. Both calls raise isRemoteDataProcessing around the remote work,
 * then publish either imageGenerationResult or showError. A result can then be saved to the
 * gallery, whose rows galleryItems streams from Room.
 */
package qai.art.data

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import qai.art.service.AIBridgeService

@HiltViewModel
class MainViewModel @Inject constructor(private val galleryRepo: GalleryRepo) : ViewModel() {
    /**
     * AIBridgeService is created directly here rather than injected, so each view model holds its
     * own instance.
     */
    private val aiBridgeService = AIBridgeService()

    /**
     * This is set only after a successful call. A later success replaces it, and a failed call
     * leaves the previous value in place.
     */
    var imageGenerationResult: ImageGenerationResult? by mutableStateOf(null)

    var showImageGenerateBottomSheet: UseCase? by mutableStateOf(null)
    var showRefaceGenerationBottomSheet: UseCase? by mutableStateOf(null)
    /**
     * Holds the last failure from either remote call, and nothing in this class clears it.
     */
    var showError: Exception? by mutableStateOf(null)

    /**
     * True only while a generate or reface call is running. The finally blocks reset it even when
     * the call fails.
     */
    var isRemoteDataProcessing: Boolean by mutableStateOf(false)

    var capturedCameraImage: Uri? by mutableStateOf(null)

    /**
     * Cold Flow from Room. Each collector gets the current rows, then every later change, newest
     * first.
     */
    var galleryItems: Flow<List<GalleryItem>> = galleryRepo.getAll()


    data class ImageGenerationResult(
        val useCase: UseCase,
        val prompt: String?,
        val uri: Uri
    )

    /**
     * Fixed catalog. Entries of type "generation" carry a model and no src. Entries of type
     * "reface" carry src as the target face image and tags used for filtering. Each sample here
     * repeats its entry's src.
     */
    private val useCases: List<UseCase> = listOf(
        UseCase(
            name = "Generic",
            model = "generic",
            tags = listOf(),
            type = "generation",
            src = null,
            samples = listOf(
                "https://assets.example/uc/generate_generic.jpg"
            )
        ),
        UseCase(
            name = "Realistic",
            model = "realistic",
            tags = listOf(),
            type = "generation",
            src = null,
            samples = listOf(
                "https://assets.example/uc/generate_realistic.jpg"
            )
        ),
        UseCase(
            name = "Anime",
            model = "anime",
            tags = listOf(),
            type = "generation",
            src = null,
            samples = listOf(
                "https://assets.example/uc/generate_anime.jpg"
            )
        ),
        UseCase(
            name = "Female",
            model = null,
            tags = listOf("Female"),
            type = "reface",
            src = "https://assets.example/uc/reface_f_1.jpg",
            samples = listOf(
                "https://assets.example/uc/reface_f_1.jpg"
            )
        ),
        UseCase(
            name = "Female",
            model = null,
            tags = listOf("Female"),
            type = "reface",
            src = "https://assets.example/uc/reface_f_2.jpg",
            samples = listOf(
                "https://assets.example/uc/reface_f_2.jpg"
            )
        ),
        UseCase(
            name = "Female",
            model = null,
            tags = listOf("Female"),
            type = "reface",
            src = "https://assets.example/uc/reface_f_3.jpg",
            samples = listOf(
                "https://assets.example/uc/reface_f_3.jpg"
            )
        ),
        UseCase(
            name = "Fairy",
            model = null,
            tags = listOf("Female"),
            type = "reface",
            src = "https://assets.example/uc/reface_f_4.jpg",
            samples = listOf(
                "https://assets.example/uc/reface_f_4.jpg"
            )
        ),
        UseCase(
            name = "Fairy",
            model = null,
            tags = listOf("Female"),
            type = "reface",
            src = "https://assets.example/uc/reface_f_5.jpg",
            samples = listOf(
                "https://assets.example/uc/reface_f_5.jpg"
            )
        ),
        UseCase(
            name = "Male",
            model = null,
            tags = listOf("Male"),
            type = "reface",
            src = "https://assets.example/uc/reface_m_1.jpg",
            samples = listOf(
                "https://assets.example/uc/reface_m_1.jpg"
            )
        ),
        UseCase(
            name = "Male",
            model = null,
            tags = listOf("Male"),
            type = "reface",
            src = "https://assets.example/uc/reface_m_2.jpg",
            samples = listOf(
                "https://assets.example/uc/reface_m_2.jpg"
            )
        ),
        UseCase(
            name = "Male",
            model = null,
            tags = listOf("Male"),
            type = "reface",
            src = "https://assets.example/uc/reface_m_3.jpg",
            samples = listOf(
                "https://assets.example/uc/reface_m_3.jpg"
            )
        ),
    )


    val imageGenerationPromptSuggestion = listOf(
        "HDR",
        "Futuristic",
        "Cinematic",
        "Creative",
        "Artistic",
        "Vivid colors",
        "Painting",
        "Highly detailed",
        "Sharp focus"
    )


    /**
     * Runs remote generation with the use case's model, falling back to "default" when model is
     * null, as it is for reface entries.
     */
    suspend fun generateImage(useCase: UseCase, prompt: String) {
        try {
            isRemoteDataProcessing = true
            val imagePath = aiBridgeService.generateImage(useCase.model ?: "default", prompt)
            imageGenerationResult = ImageGenerationResult(
                useCase = useCase,
                prompt = prompt,
                uri = imagePath
            )
        } catch (e: Exception) {
            showError = e
            // Errors surface only through showError and the log, so the caller's coroutine carries
            // on normally.
            Log.e("vm", e.message, e)
        } finally {
            isRemoteDataProcessing = false
        }
    }

    /**
     * Swaps the face from the Base64 source photo onto the use case's src image. The result
     * carries no prompt.
     */
    suspend fun refaceImage(useCase: UseCase, sourceImageBase64Encoded: String) {
        try {
            isRemoteDataProcessing = true
            val imagePath = aiBridgeService.refaceImage(
                sourceImageBase64 = sourceImageBase64Encoded,
                targetImageUrl = Uri.parse(useCase.src)
            )
            imageGenerationResult = ImageGenerationResult(
                useCase = useCase,
                prompt = null,
                uri = imagePath
            )
        } catch (e: Exception) {
            showError = e
            Log.e("vm", e.message, e)
        } finally {
            isRemoteDataProcessing = false
        }
    }

    /**
     * Writes the result URI as text, with the current time as createdAt. The id of 0 lets Room
     * assign the key.
     */
    suspend fun saveImageGenerationResult(igr: ImageGenerationResult) {
        val gi = GalleryItem(
            id = 0,
            prompt = null,
            result = igr.uri.toString(),
            createdAt = Date(),
        )

        galleryRepo.create(gi)
    }

    suspend fun removeGalleryItem(item: GalleryItem) {
        // Room's @Delete matches by primary key, so only item.id needs to match a stored row.
        galleryRepo.delete(item)
    }

    fun getGenerateUseCases(): List<UseCase> {
        // Returns the three entries Generic, Realistic and Anime, in catalog order.
        return useCases.filter { it.type == "generation" }
    }

    /**
     * With no tags, this returns all eight reface entries. Otherwise it keeps each entry that
     * shares at least one tag. For example, ["Male"] gives three entries, and ["Female"] gives
     * five, including both Fairy entries.
     */
    fun getRefaceUseCases(tags: List<String> = emptyList()): List<UseCase> {
        return if (tags.isEmpty()) {
            useCases.filter { it.type == "reface" }
        } else {
            useCases.filter {
                // Tags match as exact, case-sensitive strings, so "female" matches nothing.
                it.type == "reface" && it.tags.intersect(tags.toSet()).isNotEmpty()
            }
        }
    }
}
