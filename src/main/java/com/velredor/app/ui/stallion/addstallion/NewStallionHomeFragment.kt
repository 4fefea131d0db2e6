/*
 * Lets the user create a stallion record, or edit one passed in as an argument, by collecting text
 * fields, a birth year, a semen type and an optional photo. The semen type is read from the
 * activity-scoped StallionViewModel. A photo comes from the camera or the gallery; both paths
 * downsample it, re-encode it as JPEG at quality 40 and keep its path in currentPhotoPath. On
 * save, validate checks the name. With a photo set, the file goes through ImageUploadViewModel
 * first, and the id it emits triggers attemptStallionPost; without one, the post is built at once.
 * A success message from StallionViewModel sets RESULT_OK on the host activity and finishes it.
 */
package com.velredor.app.ui.stallion.addstallion

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer

import com.bumptech.glide.Glide
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.Stallion
import com.velredor.app.ui.common.BaseFragment
import com.velredor.app.ui.common.ImageUploadViewModel
import com.velredor.app.ui.stallion.StallionViewModel
import com.velredor.app.util.UIUtils
import com.velredor.app.util.Utils
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class NewStallionHomeFragment : BaseFragment() {

    // Shared with the hosting activity so the seed type selection reaches this screen
    val viewModel: StallionViewModel by viewModels(ownerProducer = { requireActivity() })
    /**
     * Uses the default owner, which is this fragment, so its upload state belongs to this screen,
     * unlike viewModel.
     */
    private val imageViewModel by viewModels<ImageUploadViewModel>()

    /**
     * Set by the upload observer; when editing without a new photo, attemptStallionPost puts the
     * existing stallion's photo value here instead.
     */
    private var imageId: String? = null
    /**
     * Path of the processed image ready to upload; any non-empty value makes photoSelected return
     * true.
     */
    private var currentPhotoPath: String? = null
    /**
     * Written by createImageFile just before the camera app is started.
     */
    private var cameraPhotoPath: String? = null
    /**
     * Request codes let onActivityResult tell a camera result from a gallery result.
     */
    private val REQUEST_IMAGE_CAPTURE = 1
    private val REQUEST_SELECT_PHOTO = 2
    /**
     * Birth year held as text, for example "1998", and shown in the birth year field by
     * updateDateLabel.
     */
    private var dateOfBirth: String? = null
    /**
     * Non-null means edit mode: it decides the title, prefills the fields, picks update over add
     * and goes into the result intent.
     */
    private var stallionExisting: Stallion? = null

    companion object {
        @JvmStatic
        fun newInstance(param1: Stallion?) =
            NewStallionHomeFragment().apply {
                // The stallion is stored under "param1", the same key onCreate reads; passing null
                // leaves the fragment in add mode.
                arguments = Bundle().apply {
                    putParcelable("param1", param1)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Read here so it is already set when onViewCreated picks the title and decides
            // whether to prefill.
            stallionExisting = it.getParcelable("param1")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_new_stallion_home, container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Handlers and observers are bound only after inflation, because each lookup goes through
        // the fragment's view.
        initOnClick()
        initObservers()
        initImageUploadObservers()
        view.findViewById<TextView>(R.id.txtTitle).text = getString(if (stallionExisting != null) R.string.edit else R.string.new_stallion)
        if (stallionExisting != null) {
            updateFields()
        }
    }

    /**
     * Copies the existing stallion into the form. It also pushes its semen type into viewModel, so
     * a save without a new selection keeps the old value.
     */
    private fun updateFields() {

        stallionExisting?.let {
            view?.findViewById<EditText>(R.id.et_stallion_name)?.setText(it.name)
            view?.findViewById<EditText>(R.id.et_stallion_date_of_brith)?.setText(it.birth_year)
            view?.findViewById<EditText>(R.id.et_stallion_race)?.setText(it.race)
            view?.findViewById<EditText>(R.id.et_stallion_mantle)?.setText(it.mantle)
            view?.findViewById<EditText>(R.id.et_stallion_document_no)?.setText(it.document)
            view?.findViewById<EditText>(R.id.et_agent_email)?.setText(it.agent_email)
            view?.findViewById<EditText>(R.id.et_agent_name)?.setText(it.agent_name)
            view?.findViewById<EditText>(R.id.et_agent_phone)?.setText(it.agent_phone)
            it.semen_type?.let { it1 -> viewModel.setSemenType(it1) }

            // A null birth_year leaves dateOfBirth unchanged. updateDateLabel then writes
            // dateOfBirth into the same field that was just set from birth_year.
            it.birth_year?.let {
                dateOfBirth = it
            }
            updateDateLabel()

            if (!TextUtils.isEmpty(it.photo)) {
                // Uses the application context, with the placeholder image shown while loading and
                // when the URL is null.
                Glide.with(MyApplication.context)
                    .load(it.photo)
                    .fallback(R.mipmap.ic_add_stallion_placeholder)
                    .placeholder(R.mipmap.ic_add_stallion_placeholder)
                    .into(view?.findViewById<ImageView>(R.id.iv_new_stallion)!!)
            }
        }


    }

    /**
     * Chains the upload into the save: an emitted image id immediately starts attemptStallionPost,
     * and loading changes swap the form for the progress overlay.
     */
    private fun initImageUploadObservers() {
        imageViewModel.loadingVisibility.observe(viewLifecycleOwner, Observer {
            toggleProgressVisibility(it)
        })

        imageViewModel.imageIdLiveData.observe(viewLifecycleOwner, Observer {
            imageId = it
            attemptStallionPost()
        })

        imageViewModel.errorMessage.observe(viewLifecycleOwner, Observer { it ->
            showMessageToast(it)
        })
    }

    /**
     * The overlay and the form are shown in turn, so while one is visible the other is gone.
     */
    private fun toggleProgressVisibility(progress: Boolean) {
        if (progress) {
            view?.findViewById<FrameLayout>(R.id.fl_new_stallion_progress)?.visibility =
                View.VISIBLE
            view?.findViewById<ScrollView>(R.id.sl_new_stallion)?.visibility =
                View.GONE
        } else {
            view?.findViewById<FrameLayout>(R.id.fl_new_stallion_progress)?.visibility =
                View.GONE
            view?.findViewById<ScrollView>(R.id.sl_new_stallion)?.visibility =
                View.VISIBLE
        }
    }

    private fun initObservers() {

        // Same swap as toggleProgressVisibility, except that the overlay is hidden through
        // UIUtils.hideView.
        viewModel.loadingVisibility.observe(viewLifecycleOwner, Observer {
            if (it) {
                view?.findViewById<FrameLayout>(R.id.fl_new_stallion_progress)?.visibility =
                    View.VISIBLE
                view?.findViewById<ScrollView>(R.id.sl_new_stallion)?.visibility =
                    View.GONE
            } else {
                view?.findViewById<ScrollView>(R.id.sl_new_stallion)?.visibility =
                    View.VISIBLE
                UIUtils.hideView(view?.findViewById<FrameLayout>(R.id.fl_new_stallion_progress)!!)
            }
        })
        viewModel.errorMessage.observe(viewLifecycleOwner, Observer {
            showMessageToast(it)
        })

        // Any success message is treated as a completed save: the message is shown and the host
        // activity is closed with a result.
        viewModel.successMessage.observe(viewLifecycleOwner, Observer {
            showMessageToast(it)

            val returnIntent = Intent()
            // In edit mode, attemptStallionPost has already replaced stallionExisting with the
            // submitted stallion, so the caller gets the edited values.
            if (stallionExisting != null) {
                returnIntent.putExtra("stallion", stallionExisting)
            }
            activity?.setResult(Activity.RESULT_OK, returnIntent)
            activity?.finish()
        })
        viewModel.semenTypeLiveData.observe(viewLifecycleOwner, Observer {

        })
    }

    private fun initOnClick() {
        // The seed type picker replaces the content of fl_new_stallion_holder and does not start a
        // new activity.
        view?.findViewById<Button>(R.id.btn_type_of_seeds)?.setOnClickListener {
            gotoSelectSeedTypeFragment()
        }
        view?.findViewById<Button>(R.id.btn_save_stallion)?.setOnClickListener {
            proceedStallionSaveAction()
        }

        view?.findViewById<ImageView>(R.id.iv_new_stallion)?.setOnClickListener {
            showImportImageOption()
        }
        // Tapping the birth year field opens the year dialog.
        view?.findViewById<EditText>(R.id.et_stallion_date_of_brith)?.setOnClickListener {
            showDateDialog()
        }
        view?.findViewById<ImageView>(R.id.iv_back)?.setOnClickListener {
            requireActivity().finish()
        }
    }

    private fun showDateDialog() {
        val dialogView = layoutInflater.inflate(R.layout.custom_date_picker, null)
        val datePicker = dialogView.findViewById<NumberPicker>(R.id.datePicker)

        // The year range runs from 1970 up to the current calendar year, read from the device
        // clock when the dialog opens.
        datePicker.maxValue = Calendar.getInstance().get(Calendar.YEAR)
        datePicker.minValue = 1970

        val builder = AlertDialog.Builder(activity!!)
        builder.setView(dialogView)
        builder.setTitle(R.string.date_of_birth)
            .setPositiveButton(R.string.ok) { dialog, id ->
                dateOfBirth = datePicker.value.toString()
                updateDateLabel()
            }
            .setNegativeButton(R.string.cancel) { dialog, id ->
                dialog.dismiss()
            }
        builder.show()
    }

    private fun updateDateLabel() {
        view?.findViewById<EditText>(R.id.et_stallion_date_of_brith)?.setText(dateOfBirth)
    }

    /**
     * Nothing is sent unless validation passes. With a photo, this method only starts the upload,
     * and the post runs later from the imageIdLiveData observer.
     */
    private fun proceedStallionSaveAction() {
        if (validate()) {
            if (photoSelected()) {
                // The assertion holds because photoSelected has just confirmed that the path is
                // not empty.
                val imageFile = File(currentPhotoPath!!)
                imageViewModel.uploadPhoto(imageFile)
            } else
                attemptStallionPost()
        }
    }

    private fun attemptStallionPost() {
        val name = view?.findViewById<EditText>(R.id.et_stallion_name)?.text.toString()

        val race = view?.findViewById<EditText>(R.id.et_stallion_race)?.text.toString()
        val mantle = view?.findViewById<EditText>(R.id.et_stallion_mantle)?.text.toString()
        val document = view?.findViewById<EditText>(R.id.et_stallion_document_no)?.text.toString()
        val birthYear = view?.findViewById<EditText>(R.id.et_stallion_date_of_brith)?.text.toString()
        val agent_name = view?.findViewById<EditText>(R.id.et_agent_name)?.text.toString()
        val agent_email = view?.findViewById<EditText>(R.id.et_agent_email)?.text.toString()
        val agent_phone = view?.findViewById<EditText>(R.id.et_agent_phone)?.text.toString()
        var owner: String
        // In add mode, team_id comes from the logged-in user and falls back to "0"; owner is
        // always the user's id.
        val user = Utils.getUser()
        var team_id = "0"
        if (user.team_id != null) {
            team_id = user.team_id!!
        }
        owner = user.id!!
        // Defaults for a new stallion: no doses and id "0".
        var available_semen_doses = "0"
        var used_semen_doses = "0"
        var stallionId = "0"

        // Edit mode keeps the record's id, team, owner and dose counts, each falling back to the
        // value above when null.
        stallionExisting?.let {
            stallionId = it.id ?: "0"
            if (it.team_id != null) {
                team_id = it.team_id!!
            }
            owner = it.owner ?: owner
            available_semen_doses = it.available_semen_doses ?: "0"
            used_semen_doses = it.used_semen_doses ?: "0"

            // With no fresh upload, imageId is empty, so the stored photo value is sent again
            // instead of being cleared.
            if (TextUtils.isEmpty(imageId)) {
                imageId = it.photo
            }
        }

        // The semen type is read from the shared view model at save time, whether it came from
        // updateFields or from a later selection.
        val stallion = Stallion(
            stallionId,
            null,
            owner,
            team_id = team_id,
            name,
            birthYear,
            race,
            mantle,
            semen_type = viewModel.semenTypeLiveData.value,
            available_semen_doses = available_semen_doses,
            used_semen_doses = used_semen_doses,
            document = document,
            agent_name = agent_name,
            agent_phone = agent_phone,
            agent_email = agent_email,
            photo = imageId,
            null
        )

        if (stallionExisting == null)
            viewModel.addStallion(stallion)
        else {
            // Replaced before the update call, so the success observer returns the submitted
            // values.
            stallionExisting = stallion
            viewModel.updateStallion(stallion)
        }
    }

    private fun photoSelected(): Boolean {
        return !TextUtils.isEmpty(currentPhotoPath)
    }

    /**
     * Only the name is required. The other fields pass even when empty.
     */
    private fun validate(): Boolean {
        var validatePassed = true
        var focusView: View? = null
        val name = view?.findViewById<EditText>(R.id.et_stallion_name)?.text.toString()
        if (TextUtils.isEmpty(name)) {
            view?.findViewById<EditText>(R.id.et_stallion_name)
                ?.error = getString(R.string.empty_field)
            // Focus moves to the first field that failed; the name is the only field checked.
            focusView = view?.findViewById<EditText>(R.id.et_stallion_name)!!
            validatePassed = false
        }
        focusView?.requestFocus()
        return validatePassed
    }

    private fun gotoSelectSeedTypeFragment() {
        // Opened with an empty argument and tagged "param1_seed_selection" for the transaction.
        val fragment = SelectTypeOfSeedFragment.newInstance("")
        doFragmentTransaction(fragment, R.id.fl_new_stallion_holder, "param1_seed_selection")
    }


    private fun showImportImageOption() {
        // The positive button opens the camera and the negative button opens the gallery.
        AlertDialog.Builder(context)
            .setTitle(R.string.add_photo)
            .setPositiveButton(R.string.take_photo) { dialog, which ->
                takePhoto()
            }
            .setNegativeButton(R.string.gallery) { dialog, which ->
                openGallery()
            }
            .setIcon(R.mipmap.ic_launcher)
            .show()
    }

    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_SELECT_PHOTO)
    }

    private fun takePhoto() {
        // The camera intent is sent only after Dexter reports CAMERA as granted; when a rationale
        // is due, the request simply continues.
        Dexter.withContext(context)
            .withPermission(Manifest.permission.CAMERA)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    dispatchTakePictureIntent()
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?, token: PermissionToken?
                ) {
                    token?.continuePermissionRequest()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {}
            }).check()
    }

    private fun dispatchTakePictureIntent() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Ensure that there's a camera activity to handle the intent
            takePictureIntent.resolveActivity(requireActivity().packageManager)?.also {
                // Create the File where the photo should go
                val photoFile: File? = try {
                    createImageFile()
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    null
                }

                // Continue only if the File was successfully created
                photoFile?.also {
                    // FileProvider turns the app-private file into a content URI the camera app
                    // may write to; the authority must match a provider declared for the app.
                    val photoURI: Uri = FileProvider.getUriForFile(
                        requireActivity(),
                        "com.velredor2026.app.android.fileprovider",
                        it
                    )
                    // With EXTRA_OUTPUT set, the camera writes the full image into photoFile, so
                    // the camera branch of onActivityResult never reads data.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The timestamp, together with the random suffix from createTempFile, gives each capture
        // its own file.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // The app-specific external pictures folder, which needs no storage permission.
        val storageDir = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
            .apply {
                // Becomes currentPhotoPath only once the camera answers OK, so a cancelled
                // capture leaves no empty file to upload.
                cameraPhotoPath = absolutePath
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The file now holds the photo, so it is promoted to the upload path and shrunk in
            // place.
            currentPhotoPath = cameraPhotoPath
            setCapturedImage()
        } else if (requestCode == REQUEST_SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                try {
                    val selectedImage = data.getData()
                    // The first of three streams on the same URI: this one is kept for the full
                    // decode, one measures bounds and one reads EXIF.
                    val imageStream = activity!!.contentResolver.openInputStream(
                        selectedImage!!
                    )!!

                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    val scale: Int
                    // Decodes bounds only: no bitmap is made, but outWidth and outHeight are
                    // filled.
                    activity!!.contentResolver.openInputStream(selectedImage)?.use { BitmapFactory.decodeStream(it, null, options) }

                    val photoW = options.outWidth
                    val photoH = options.outHeight

                    // Determine how much to scale down the image
                    scale = Math.max(1, Math.min(photoW / 480, photoH / 300))

                    // Decode the image file into a Bitmap scaled to fit the view
                    options.inJustDecodeBounds = false
                    options.inSampleSize = scale

                    val imageBitmap = imageStream.use { BitmapFactory.decodeStream(it, null, options) }

                    imageBitmap?.let {
                        // decodeStream has consumed imageStream, so EXIF is read from a new one.
                        val imageRotated = activity!!.contentResolver.openInputStream(selectedImage)!!.use { stream -> modifyOrientation(it, stream) }
                        // Every gallery pick overwrites the same map.jpeg in internal storage, so
                        // only the latest pick is kept.
                        val file = File(requireContext().filesDir, "map.jpeg")
                        // Saved at quality 40, and the rotated bitmap is also the one shown in the
                        // preview.
                        writeBitmap(file, imageRotated!!, Bitmap.CompressFormat.JPEG, 40)

                        currentPhotoPath = file.absolutePath
                        view?.findViewById<ImageView>(R.id.iv_new_stallion)
                            ?.setImageBitmap(imageRotated)
                    }
                } catch (ex: FileNotFoundException) {
                    ex.printStackTrace()
                    val message = getString(R.string.technical_error)
                    showMessageToast(message)
                }

            }
        }
    }

    /**
     * Applies the EXIF orientation from the stream to an already decoded bitmap. Rotations of 90,
     * 180 and 270 and the two simple flips are handled; any other value, including transpose,
     * returns the bitmap unchanged.
     */
    @Throws(IOException::class)
    fun modifyOrientation(
        bitmap: Bitmap,
        inputStream: InputStream
    ): Bitmap? {
        val exif = ExifInterface(inputStream)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotate(
                bitmap,
                90f
            )
            ExifInterface.ORIENTATION_ROTATE_180 -> rotate(
                bitmap,
                180f
            )
            ExifInterface.ORIENTATION_ROTATE_270 -> rotate(
                bitmap,
                270f
            )
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flip(
                bitmap,
                true,
                false
            )
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> flip(
                bitmap,
                false,
                true
            )
            else -> bitmap
        }
    }

    /**
     * Builds a rotated copy with filtering; for 90 or 270 degrees, width and height swap, so
     * 500x375 becomes 375x500.
     */
    private fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, matrix,
            true
        )
    }

    private fun flip(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
        // A scale of -1 on one axis mirrors the image across that axis; 1 leaves the other axis as
        // it is.
        val matrix = Matrix().apply { preScale(if (horizontal) -1f else 1f, if (vertical) -1f else 1f) }
        return Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, matrix,
            true
        )
    }

    /**
     * Shrinks the captured photo in place: the file is decoded at reduced size, written back as
     * JPEG at quality 40 over the original and shown in the preview.
     */
    @Throws(IOException::class)
    private fun setCapturedImage() {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // A bounds-only pass that fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(currentPhotoPath, options)

        val photoW = options.outWidth
        val photoH = options.outHeight

        // Determine how much to scale down the image
        val scale = Math.max(1, Math.min(photoW / 480, photoH / 300))

        // Decode the image file into a Bitmap scaled to fit the view
        options.inJustDecodeBounds = false
        options.inSampleSize = scale
        options.inPurgeable = true

        // A file that does not decode leaves the preview as it was.
        val bitmap = BitmapFactory.decodeFile(currentPhotoPath, options) ?: return
        // Overwrites the camera's original file, so the later upload sends the smaller JPEG.
        val file = File(currentPhotoPath)
        writeBitmap(file, bitmap, Bitmap.CompressFormat.JPEG, 40)

        view?.findViewById<ImageView>(R.id.iv_new_stallion)
            ?.setImageBitmap(bitmap)
    }

    @Throws(IOException::class)
    private fun writeBitmap(
        file: File,
        bitmap: Bitmap,
        format: Bitmap.CompressFormat,
        quality: Int
    ) {
        // use closes the stream even when compress or flush throws, and the file is truncated
        // before writing.
        FileOutputStream(file).use { fos ->
            bitmap.compress(format, quality, fos)
            fos.flush()
        }
    }
}
