/*
 * Collects a broodmare's details in a form and saves them as either a new mare or edits to one
 * passed in the arguments. AddBroodmareViewModel is scoped to the host activity, so breeder and
 * reproductive-state choices made while this fragment is swapped out come back through its
 * LiveData. A photo from the camera or gallery is downscaled, written to a file and previewed. On
 * save, a chosen photo is uploaded first through ImageUploadViewModel, and the image id it returns
 * triggers the broodmare post. A success message finishes the activity with RESULT_OK.
 */
package com.velredor.app.ui.addmare

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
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
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.viewModels
import com.bumptech.glide.Glide
import com.velredor.app.R
import com.velredor.app.data.PreferenceManager
import com.velredor.app.data.model.Broodmare
import com.velredor.app.data.model.User
import com.velredor.app.ui.common.BaseFragment
import com.velredor.app.ui.common.ImageUploadViewModel
import com.google.gson.Gson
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

class AddBroodMareHomeFragment : BaseFragment() {
    /**
     * Passing requireActivity() as the owner scopes this view model to the activity, so any
     * fragment of the same activity that asks for it gets this instance and shares its
     * selectedBreeder and reproductiveState.
     */
    private val broodmareViewModel: AddBroodmareViewModel by viewModels({ requireActivity() })
    /**
     * Scoped to this fragment alone, unlike the broodmare view model, so upload state is not
     * shared with other screens.
     */
    private val imageViewModel: ImageUploadViewModel by viewModels()
    private var reproductiveState: String? = null
    /**
     * Holds only a year as text, either the picker's value or the edited mare's birth_year, and it
     * is sent unchanged as birth_year.
     */
    private var dateOfBirth: String? = null
    private var breederDate: Date? = null
    private var broodmareEdit: Broodmare? = null
    /**
     * The file that will be uploaded on save; null or empty means no photo was chosen, and then
     * save posts the mare without an upload.
     */
    private var currentPhotoPath: String? = null
    private var capturePhotoPath: String? = null
    /**
     * Filled by the upload observer with the server's id for the uploaded photo, then used as the
     * mare's photo field.
     */
    private var imageId: String? = null
    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
     */
    val REQUEST_IMAGE_CAPTURE = 1
    val REQUEST_SELECT_PHOTO = 2
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The key matches newInstance; when newInstance got null the bundle has no entry,
            // broodmareEdit stays null and the form works in add mode.
            broodmareEdit = it.getParcelable("param1")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_mare_home, container, false)
    }

    /**
     * Observers are registered before updateViews so the reproductive state it sets through the
     * shared view model reaches the reproductiveState field.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initActions()
        initMessageObservers()
        initProgressbarObservers()
        initDataObserver()
        initImageUploadObservers()
        broodmareEdit?.let {
            updateViews(it)
        }
        // The title depends only on whether a mare was passed in for editing.
        view.findViewById<TextView>(R.id.txtTitle).text = getString(if (broodmareEdit != null) R.string.edit else R.string.new_broodmare)
    }

    private fun initImageUploadObservers() {
        imageViewModel.loadingVisibility.observe(viewLifecycleOwner, {
            toggleProgressView(it)
        })
        // Each id emitted after an upload immediately posts the broodmare, chaining upload then
        // save, so the mare is built only once the photo id exists.
        imageViewModel.imageIdLiveData.observe(viewLifecycleOwner, {
            imageId = it
            postBroodmare()
        })
        imageViewModel.errorMessage.observe(viewLifecycleOwner, {
            showMessageToast(it)
        })
    }

    private fun updateViews(broodmare: Broodmare) {
        requireView().findViewById<EditText>(R.id.et_first_name).setText(broodmare.name)
        dateOfBirth = broodmare.birth_year
        updateDateLabel()
        requireView().findViewById<EditText>(R.id.et_race).setText(broodmare.race)
        requireView().findViewById<EditText>(R.id.et_mantle).setText(broodmare.mantle)
        requireView().findViewById<EditText>(R.id.et_document_no).setText(broodmare.document)
        requireView().findViewById<EditText>(R.id.et_no_of_pregnancies).setText(broodmare.pregnancies)
        requireView().findViewById<EditText>(R.id.et_body_condition_score).setText(broodmare.body_condition_score)
        // A stored photo is loaded only when it is a non-empty, valid URL; otherwise the layout's
        // default image stays in the preview.
        if (broodmare.photo.isNullOrEmpty().not() && URLUtil.isValidUrl(broodmare.photo)) {
            Glide.with(this).load(broodmare.photo).placeholder(R.mipmap.horse)
                .into(requireView().findViewById<ImageView>(R.id.iv_horse))
        }
        // A null or blank status falls back to "maiden", the same default getBroodMareWithData
        // uses when no state was observed.
        broodmareViewModel.setReproductiveState(broodmare.reproductive_status.takeUnless { it.isNullOrBlank() } ?: "maiden")
    }

    private fun initDataObserver() {
        // Shows the breeder picked elsewhere in the activity; its id is read again when the mare
        // is built.
        broodmareViewModel.selectedBreeder.observe(viewLifecycleOwner, { breeder ->
            requireView().findViewById<TextView>(R.id.tv_selected_breeder).text = breeder.name
        })
        broodmareViewModel.reproductiveState.observe(viewLifecycleOwner, { state ->
            reproductiveState = state
        })
    }

    private fun initProgressbarObservers() {
        broodmareViewModel.loadingVisibility.observe(viewLifecycleOwner, {
            toggleProgressView(it)
        })

    }

    private fun initMessageObservers() {
        broodmareViewModel.errorMessage.observe(viewLifecycleOwner,
                {
                    showMessageToast(it)
                })
        // On success the activity closes with RESULT_OK; because getBroodMareWithData mutated
        // broodmareEdit in place, the extra carries the values just saved, while a new mare
        // returns an intent with no extras.
        broodmareViewModel.successMessageLiveData.observe(viewLifecycleOwner, {
            showMessageToast(it)
            val intent = Intent()
            if (broodmareEdit != null) {
                intent.putExtra("broodmare", broodmareEdit)
            }
            activity?.setResult(Activity.RESULT_OK, intent)
            activity?.finish()
        })
    }

    /**
     * The progress overlay and the form replace each other; both view models drive this, so the
     * most recent emission from either decides what is visible.
     */
    private fun toggleProgressView(visibility: Boolean) {
        if (visibility) {
            requireView().findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.VISIBLE
            requireView().findViewById<ScrollView>(R.id.sl_new_mare).visibility = View.GONE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.GONE
            requireView().findViewById<ScrollView>(R.id.sl_new_mare).visibility = View.VISIBLE
        }
    }

    private fun initActions() {
        requireView().findViewById<Button>(R.id.btn_breeder).setOnClickListener {
            showBreederSelectionFragment()
        }
        requireView().findViewById<Button>(R.id.btn_reproductive_state).setOnClickListener {
            showReproductiveStateSelectionFragment()
        }
        requireView().findViewById<Button>(R.id.btn_save_broodmare).setOnClickListener {
            performSaveAction()
        }
        requireView().findViewById<ImageView>(R.id.iv_horse).setOnClickListener {
            showImportImageOption()
        }
        requireView().findViewById<EditText>(R.id.et_date_of_brith).setOnClickListener {
            showDateDialog()
        }
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            activity?.finish()
        }
    }

    /**
     * Offers only a year, from 1996 up to the current calendar year; OK stores the picker's value
     * as text and refreshes the field, while Cancel leaves dateOfBirth unchanged.
     */
    private fun showDateDialog() {
        val alertDialogBuilder: AlertDialog.Builder
        val view: View = layoutInflater.inflate(R.layout.custom_date_picker, null)
        val datePicker: NumberPicker = view.findViewById(R.id.datePicker)
        datePicker.maxValue = Calendar.getInstance().get(Calendar.YEAR)
        datePicker.minValue = 1996
        alertDialogBuilder = AlertDialog.Builder(activity!!)
        alertDialogBuilder.setView(view)
        alertDialogBuilder.setTitle(R.string.date_of_birth)
        alertDialogBuilder.setPositiveButton(R.string.ok,
                DialogInterface.OnClickListener { dialog, which ->
                    dateOfBirth = datePicker.value.toString()
                    updateDateLabel()
                }).setNegativeButton(R.string.cancel) { dialog, which -> dialog.dismiss() }
        alertDialogBuilder.show()
    }

    /**
     * An invalid form does nothing; with a photo, the post happens later from the imageIdLiveData
     * observer, not here.
     */
    private fun performSaveAction() {
        if (validate()) {
            if (photoSelected().not()) {
                postBroodmare()
            } else {
                postPhoto()
            }
        }
    }

    private fun postPhoto() {
        // The non-null assertion relies on performSaveAction calling this only after photoSelected
        // returned true.
        val photo = File(currentPhotoPath!!)
        imageViewModel.uploadPhoto(photo)
    }

    private fun postBroodmare() {
        val broodmare = getBroodMareWithData()
        // "-1" is the id getBroodMareWithData gives a mare that has never been saved; an edited
        // mare keeps its own id and is updated instead.
        if (broodmare.id == "-1") {
            broodmareViewModel.addBroodmare(broodmare)
        } else {
            broodmareViewModel.updateBroodmare(broodmare)
        }
    }

    private fun photoSelected(): Boolean {
        // Both null and an empty string count as no photo.
        return TextUtils.isEmpty(currentPhotoPath).not()
    }

    private fun getBroodMareWithData(): Broodmare {
        // The signed-in user is read as JSON from preferences; the owner assertion throws if that
        // user has no id.
        val user = Gson().fromJson(PreferenceManager.getInstance().getUserData(), User::class.java)

        val owner: String = user.id!!
        // A user without a team is sent with team "0".
        val teamId = user.team_id ?: "0"
        // Editing without picking a breeder keeps the mare's own.
        val breeder = broodmareViewModel.selectedBreeder.value?.id ?: broodmareEdit?.breeder
        val name = requireView().findViewById<EditText>(R.id.et_first_name).text.toString()
        val birthYear = dateOfBirth
        val race = requireView().findViewById<EditText>(R.id.et_race).text.toString()
        val mantle = requireView().findViewById<EditText>(R.id.et_mantle).text.toString()
        val document = requireView().findViewById<EditText>(R.id.et_document_no).text.toString()
        val pregnancies = requireView().findViewById<EditText>(R.id.et_no_of_pregnancies).text.toString()
        val bodyCondition = requireView().findViewById<EditText>(R.id.et_body_condition_score).text.toString()
        val reproductiveStatus = reproductiveState ?: "maiden"
        // Editing writes the form into broodmareEdit itself rather than a copy; the photo is
        // replaced only when an upload produced an id, so an unchanged picture keeps its existing
        // URL.
        if (broodmareEdit != null) {
            broodmareEdit?.breeder = breeder
            broodmareEdit?.name = name
            broodmareEdit?.birth_year = birthYear
            broodmareEdit?.race = race
            broodmareEdit?.mantle = mantle
            broodmareEdit?.document = document
            broodmareEdit?.pregnancies = pregnancies
            broodmareEdit?.body_condition_score = bodyCondition
            broodmareEdit?.notes = ""
            broodmareEdit?.reproductive_status = reproductiveStatus
            if (!imageId.isNullOrEmpty()) {
                broodmareEdit?.photo = imageId
            }
            return broodmareEdit!!
        }
        // A new mare is built positionally with id "-1", nulls for fields this form does not
        // collect, and imageId as the photo, which is null when no photo was uploaded.
        return Broodmare(
                "-1",
                owner,
                teamId,
                breeder,
                null,
                name,
                birthYear,
                race,
                null,
                mantle,
                document,
                pregnancies,
                bodyCondition,
                "",
                reproductiveStatus,
                imageId,
                null
        )

    }

    /**
     * A null year clears the field.
     */
    private fun updateDateLabel() {
        requireView().findViewById<EditText>(R.id.et_date_of_brith).setText(dateOfBirth)
    }

    private fun showReproductiveStateSelectionFragment() {
        val addReproductiveStateFragment =
            AddReproductiveStateFragment.newInstance("")
        // The selection screen replaces this one inside fl_new_broodmare_holder under its tag; its
        // choice returns through the shared view model.
        doFragmentTransaction(
            addReproductiveStateFragment,
                R.id.fl_new_broodmare_holder,
                "param1_seed_selection"
        )
    }

    private fun showBreederSelectionFragment() {
        val selectBreederListFragment = SelectBreederListFragment.newInstance()
        doFragmentTransaction(
                selectBreederListFragment,
                R.id.fl_new_broodmare_holder,
                "param1_breeder_selection"
        )
    }


    /**
     * Only the name is required; an empty name gets an error on the field, which then takes focus.
     */
    private fun validate(): Boolean {
        var valid = true
        var focusView: View? = null

        val name = requireView().findViewById<EditText>(R.id.et_first_name).text.toString()

        if (TextUtils.isEmpty(name)) {
            requireView().findViewById<EditText>(R.id.et_first_name).error = getString(R.string.empty_field)
            focusView = requireView().findViewById<EditText>(R.id.et_first_name)
            valid = false
        }
        focusView?.requestFocus()
        return valid
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful capture promotes the pending camera path to currentPhotoPath before setPic
        // reads it; a cancelled capture leaves the previous photo in place.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            currentPhotoPath = capturePhotoPath
            setPic()
        } else if (requestCode == REQUEST_SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
            data?.let {
                try {
                    // The URI of the image picked in the gallery.
                    val selectedImage: Uri = it.data!!
                    val selectedStream: InputStream = activity!!.contentResolver.openInputStream(selectedImage)!!
                    val bmOptions = BitmapFactory.Options()
                    bmOptions.inJustDecodeBounds = true
                    // The size comes from the picked image itself, read through its own stream.
                    activity!!.contentResolver.openInputStream(selectedImage)?.use { BitmapFactory.decodeStream(it, null, bmOptions) }
                    val photoW: Int = bmOptions.outWidth
                    val photoH: Int = bmOptions.outHeight
                    // Example: a 4000x3000 image gives min(8, 10) = 8, so it is decoded at one
                    // eighth size; an image under 480x300 gives 0, raised to 1 by max, so it keeps
                    // full size.
                    val scaleFactor = Math.max(1, Math.min(photoW / 480, photoH / 300))
                    bmOptions.inJustDecodeBounds = false
                    bmOptions.inSampleSize = scaleFactor

                    // use closes selectedStream after decoding; a null bitmap means the data could
                    // not be decoded, and the preview and path stay unchanged.
                    val selectedImageBitmap = selectedStream.use { BitmapFactory.decodeStream(it, null, bmOptions) }
                    if (selectedImageBitmap != null) {
                        // The decode consumed selectedStream, so EXIF is read from a fresh one.
                        val imageRotated = activity!!.contentResolver.openInputStream(selectedImage)!!.use { stream -> modifyOrientation(selectedImageBitmap, stream) }
                        // Each pick overwrites the same file in internal storage, saved as JPEG at
                        // quality 40, and that file becomes the one uploaded on save.
                        val f = File(requireContext().filesDir, "map.jpeg")
                        writeBitmap(f, imageRotated, Bitmap.CompressFormat.JPEG, 40)
                        currentPhotoPath = f.absolutePath
                        requireView().findViewById<ImageView>(R.id.iv_horse).setImageBitmap(
                                imageRotated
                        )
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    showMessageToast(getString(R.string.request_failed))
                }
            }
        }
    }

    @Throws(IOException::class)
    fun modifyOrientation(bitmap: Bitmap, inputStream: InputStream): Bitmap {
        val ei = ExifInterface(inputStream)
        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                return rotate(bitmap, 90f)
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                return rotate(bitmap, 180f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                return rotate(bitmap, 270f)
            }
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                return flip(bitmap, true, false)
            }
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                return flip(bitmap, false, true)
            }
            else -> return bitmap
        }
    }

    private fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        // The filtered matrix copy swaps dimensions for 90 and 270 degrees, so a 480x300 bitmap
        // becomes 300x480.
        return Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height,
                matrix, true)
    }

    private fun flip(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
        val matrix = Matrix()
        // A scale of -1 on one axis mirrors the image across that axis while the other axis keeps
        // scale 1.
        matrix.preScale(if (horizontal) -1f else 1f, if (vertical) -1f else 1f)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }

    private fun showImportImageOption() {
        // The positive button opens the camera flow and the negative button opens the gallery.
        AlertDialog.Builder(context)
                .setTitle(R.string.add_photo)
                .setPositiveButton(R.string.take_photo, DialogInterface.OnClickListener { dialog, which ->
                    takePhoto()
                })
                .setNegativeButton(R.string.gallery, DialogInterface.OnClickListener { dialog, which ->
                    openGallery()
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }

    private fun openGallery() {
        // The pick result comes back through onActivityResult under REQUEST_SELECT_PHOTO.
        val pickPhoto = Intent(Intent.ACTION_PICK)
        pickPhoto.type = "image/*"
        startActivityForResult(pickPhoto, REQUEST_SELECT_PHOTO)
    }

    private fun takePhoto() {
        // The camera opens only after CAMERA permission is granted; when a rationale is due, the
        // request simply continues, so the system prompt is shown again.
        Dexter.withContext(context)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        // Open Camera
                        dispatchTakePictureIntent()
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    }

                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                        token?.continuePermissionRequest()
                    }
                }).check()
    }

    private fun dispatchTakePictureIntent() {
        // If no activity can handle the capture intent, or the target file cannot be created,
        // nothing happens and the user gets no message.
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Ensure that there's a camera activity to handle the intent
            takePictureIntent.resolveActivity(activity!!.packageManager)?.also {
                // Create the File where the photo should go
                val photoFile: File? = try {
                    createImageFile()
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    null
                }
                // Continue only if the File was successfully created
                photoFile?.also {
                    // A FileProvider content URI lets the camera app write into this app's own
                    // directory; the authority must match a provider declared for the app.
                    val photoURI: Uri = FileProvider.getUriForFile(
                            activity!!,
                            "com.velredor2026.app.android.fileprovider",
                            it
                    )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                }
            }
        }
    }

    /**
     * The path is stored before the camera starts, because the capture result carries no path.
     * Only a successful capture makes it currentPhotoPath, which setPic and postPhoto read.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // Photos go to the app-specific Pictures directory; if it is unavailable this is null, and
        // createTempFile then uses the default temporary directory.
        val storageDir: File? = activity!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
                "JPEG_${timeStamp}_",
                ".jpg",
                storageDir
        ).apply {
            // Remember the path of the new file
            capturePhotoPath = absolutePath
        }
    }

    /**
     * Decodes the captured file first for its size only, then at a reduced sample size, and
     * rewrites the same file at JPEG quality 40 so the upload sends the smaller image.
     */
    private fun setPic() {
        // Target size of the preview
        val targetW: Int = 480
        val targetH: Int = 300
        // A file that does not decode leaves the preview as it was.
        val bitmap = BitmapFactory.Options().run {
            inJustDecodeBounds = true
            BitmapFactory.decodeFile(currentPhotoPath, this)

            val photoW: Int = outWidth
            val photoH: Int = outHeight

            val scaleFactor: Int = Math.max(1, Math.min(photoW / targetW, photoH / targetH))

            inJustDecodeBounds = false
            inSampleSize = scaleFactor
            inPurgeable = true

            BitmapFactory.decodeFile(currentPhotoPath, this)
        } ?: return
        // Overwriting the original capture means a later upload reads the compressed version, not
        // the camera's full-size file.
        writeBitmap(File(currentPhotoPath!!), bitmap, Bitmap.CompressFormat.JPEG, 40)
        requireView().findViewById<ImageView>(R.id.iv_horse).setImageBitmap(bitmap)
    }

    /**
     * use closes the output stream even when compress or flush throws.
     */
    private fun writeBitmap(destination: File, bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int) {
        FileOutputStream(destination).use { out ->
            bitmap.compress(format, quality, out)
            out.flush()
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @return A new instance of fragment AddBroodMareHomeFragment.
         */
        @JvmStatic
        fun newInstance(param1: Broodmare?) =
            AddBroodMareHomeFragment().apply {
                // A null param1 yields an empty bundle, which onCreate reads as add mode.
                arguments = Bundle().apply {
                    param1?.let {
                        putParcelable("param1", it)
                    }
                }
            }
    }
}
