/*
 * Wraps a TensorFlow Lite Interpreter whose model comes from raw bytes, an asset or a file path.
 * Callers register inputs by name with fillByte or fillNodeFloat and outputs with addOutputNode or
 * addOutputNodeInt. They then call runInference and copy results out with the readNode methods.
 * Both maps keep their entries across runs, and a buffer whose size matches is rewound and reused
 * rather than reallocated.
 */
package p.niska.sdk.tensorflow

import app.log.Logger
import app.core.framework.common.ContextProvider
import org.tensorflow.lite.Interpreter
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.LinkedHashMap

@Suppress("RemoveRedundantQualifierName")
class JavaClassifierLite(val model: String, modelBytes: ByteArray?) {

    constructor(model: String) : this(model, null)

    private val cores = Runtime.getRuntime().availableProcessors()
    /**
     * Threads are capped at four, so an 8-core device gets 4 and a 2-core device gets 2.
     */
    var options = Interpreter.Options().apply { setNumThreads(if(cores>4) 4 else cores) }
    private var interpreter : Interpreter

    /**
     * Properties initialize in declaration order, so options is already set here. The input and
     * outputNode maps are not assigned yet, and loadModelFile does not use them.
     */
    init {
        interpreter = Interpreter(loadModelFile(modelBytes), options)
    }

    /**
     * Inputs are keyed by tensor name and outputs by interpreter output index, which is the key
     * type runForMultipleInputsOutputs expects.
     */
    private val input: LinkedHashMap<String, Any> = LinkedHashMap()
    private var outputNode: LinkedHashMap<Int, Any> = LinkedHashMap()

    /**
     * Given bytes take priority over any asset or file named by model. They are copied into a
     * direct native-order buffer because the interpreter reads the model from direct memory.
     */
    private fun loadModelFile(modelBytes: ByteArray?): ByteBuffer {
        if(modelBytes != null) {
            val modelBuffer = ByteBuffer.allocateDirect(modelBytes.size)
            modelBuffer.order(ByteOrder.nativeOrder())
            modelBuffer.put(modelBytes)
            modelBuffer.rewind()
            return modelBuffer
        }
        return try {
            // The asset sits under the Gallifrey folder and is mapped from its offset and length
            // inside the package file.
            val fileDescriptor = ContextProvider.context.assets.openFd("Gallifrey/$model")
            val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
            val fileChannel = inputStream.channel
            val startOffset = fileDescriptor.startOffset
            val declaredLength = fileDescriptor.declaredLength
            // The mapping stays valid once the stream, its channel and the descriptor are closed.
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength).also { inputStream.close(); fileDescriptor.close() }
        }catch (e: Exception){ // Fallback: treat the model as a file path
            Logger.e("gallifrey", "JavaClassifierLite: " + e.localizedMessage + ": ")
            e.printStackTrace()
            // If the path attempt also throws, the error is logged and rethrown, so the
            // constructor fails.
            try {
                val file = File(model)
                val fileChannel = FileInputStream(file).channel
                return fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length()).also { fileChannel.close() }
            }catch (e: Exception){
                Logger.e("gallifrey", "JavaClassifierLite: " + e.localizedMessage + ": ")
                throw e
            }
        }
    }

    fun isSuccess(): Boolean {
        return true
    }

    fun addOutputNode(name: String?, numClasses: Int) {
        val outputIndex: Int = interpreter.getOutputIndex(name)
        // An existing buffer is kept only when it holds 4 bytes per class, for example 40 bytes
        // for 10 classes. Otherwise a new little-endian buffer replaces it.
        if (!outputNode.containsKey(outputIndex) || (outputNode.get(outputIndex) as ByteBuffer).capacity() != numClasses * 4) {
            val outputDirectByteBuffer =
                ByteBuffer.allocateDirect(4 * numClasses).order(ByteOrder.LITTLE_ENDIAN)
            outputNode.put(outputIndex, outputDirectByteBuffer)
        } else {
            (outputNode.get(outputIndex) as ByteBuffer).rewind()
        }
    }

    /**
     * A new buffer is seeded with i + 128 in each slot, so 3 classes give 128, 129 and 130. A
     * reused buffer keeps whatever the last run wrote.
     */
    fun addOutputNodeInt(name: String, numClasses: Int) {
        val outputIndex: Int = interpreter.getOutputIndex(name)
        if (outputNode.containsKey(outputIndex) && (outputNode.get(outputIndex) as ByteBuffer).capacity() == numClasses * 4) {
            (outputNode.get(outputIndex) as ByteBuffer).rewind()
            return
        }
        val buffer =
            ByteBuffer.allocateDirect(numClasses * 4).order(ByteOrder.LITTLE_ENDIAN)
        outputNode.put(outputIndex, buffer)
        for (i in 0 until numClasses) {
            buffer.putInt(i + 128)
        }
        // The putInt calls moved the position to the end, so it is reset before inference.
        buffer.rewind()
    }

    fun fillByte(inputName: String, buffer: ByteBuffer) {
        // The buffer is stored by reference and replaces any earlier one under that name.
        input.put(inputName, buffer)
    }

    fun fillNodeFloat(inputName: String?, dims: IntArray, floatValues: FloatArray?) {
        // A null name or null values leave the inputs unchanged.
        if(inputName == null || floatValues == null) return
        val inputBuffer = if(input.containsKey(inputName) && (input[inputName] as ByteBuffer).capacity() == 4 * floatValues.size)
            (input.get(inputName) as ByteBuffer).apply { rewind() }
            else ByteBuffer.allocateDirect(4 * floatValues.size).order(ByteOrder.LITTLE_ENDIAN).also { input.put(inputName, it) }
        // The float view starts at position 0 and uses the buffer's little-endian order. Writing
        // through it does not move the byte buffer's own position.
        inputBuffer.asFloatBuffer().put(floatValues)
    }

    fun readNodeDouble(outputName: String, dst: DoubleArray) {
        // Doubles are 8 bytes each, so a buffer made for n classes holds n / 2 values. An output
        // with no registered buffer leaves dst unchanged.
        val buffer = outputNode.get(interpreter.getOutputIndex(outputName)) as ByteBuffer?
        buffer?.rewind()
        val buf = buffer?.asDoubleBuffer()
        buf?.get(dst)
    }

    fun readNodeFloat(outputName: String, dst: FloatArray) {
        var buffer = outputNode.get(interpreter.getOutputIndex(outputName)) as ByteBuffer?
        buffer?.rewind()
        val buf = buffer?.asFloatBuffer()
        buf?.get(dst)
    }

    fun readNodeInt(outputName: String, dst: IntArray) {
        var buffer = outputNode.get(interpreter.getOutputIndex(outputName)) as ByteBuffer?
        buffer?.rewind()
        val buf = buffer?.asIntBuffer()
        buf?.get(dst)
    }

    fun runInference(outputNames: Array<String?>?) {
        val size = input.size
        val objects = arrayOfNulls<Any?>(size)

        // Each input goes into the slot at its interpreter index, so every index must be below the
        // number of filled inputs. Slots no input fills stay null.
        input.forEach {
            objects.set(interpreter.getInputIndex(it.key), it.value)
        }
        // Output buffers are rewound so the interpreter writes from their start.
        outputNode.values.forEach { (it as ByteBuffer).rewind() }
        // With no inputs, a zero-filled buffer sized to input tensor 0 is fed instead.
        if(input.isEmpty()) {
            val expectedByteBuffer = ByteBuffer.allocateDirect(interpreter.getInputTensor(0).numBytes())
            interpreter.runForMultipleInputsOutputs(arrayOf(expectedByteBuffer), outputNode)
        }
        else {
            interpreter.runForMultipleInputsOutputs(objects, outputNode)
        }
    }
}
