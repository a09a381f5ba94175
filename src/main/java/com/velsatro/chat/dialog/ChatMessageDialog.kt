/*
 * Shows chat messages in a DialogOverlay with a "对话" header, keeping only text messages and
 * drawing each as a sender or receiver row. The single-argument constructor attaches the binding,
 * adapter and vertical layout manager and styles the header. Callers pass messages through
 * setMessage and open the dialog with show, which first shrinks the list so the container fits
 * within 80% of the window height. MessageAdapter derives a view type from isSelf, maps it to a
 * layout id, and convert binds the matching row binding.
 */
package com.velsatro.chat.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.velsatro.base.QuickAdapter
import com.velsatro.base.widget.DialogOverlay
import com.velsatro.chat.ChatLayoutIds
import com.velsatro.chat.databinding.DialogChatMessageBinding
import com.velsatro.chat.databinding.RecycleItemChatReceiverTextBinding
import com.velsatro.chat.databinding.RecycleItemChatSenderTextBinding
import com.velsatro.chat.model.MessageData
import app.util.DeviceUtils

class ChatMessageDialog(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    DialogOverlay(context, attrs, 0) {
    private val binding = DialogChatMessageBinding.inflate(LayoutInflater.from(context), null, false)
    private val messageAdapter = MessageAdapter()

    constructor(context: Context) : this(context, null, 0) {
        setContentView(binding.root)
        binding.messageList.adapter = messageAdapter
        binding.messageList.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        setGravity(0)
        showHeader()
        setHeaderTitle("对话")
        this.headerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        (this.headerTitleView.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            DeviceUtils.dp2px(context, 6f)
    }

    override fun show(): DialogOverlay {
        // Cap the dialog at 80% of the window height by shrinking the message list
        windowLayoutParams?.let {
            // Skipped when the height is zero or negative, such as MATCH_PARENT or WRAP_CONTENT,
            // since there is no pixel height to scale.
            if (it.height > 0) {
                // Measuring with 0 (UNSPECIFIED) gives the natural content height and also
                // measures the message list, so its measuredHeight on the next lines is current.
                dialogContainer.measure(0, 0)
                val containerHeight = dialogContainer.measuredHeight
                val messageListHeight = binding.messageList.measuredHeight
                val limitHeight = (it.height * 0.8f).toInt()
                if (containerHeight > limitHeight) {
                    val layoutParams = binding.messageList.layoutParams
                    // The list absorbs the excess: window 2000 gives limit 1600, and with
                    // container 1900 and list 1500 the list becomes 1600 - 400 = 1200.
                    layoutParams.height = limitHeight - (containerHeight - messageListHeight)
                    binding.messageList.layoutParams = layoutParams
                }
            }
        }
        return super.show()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setMessage(messageList: List<MessageData>) {
        // Only messages whose msgType is "text" reach the adapter, so every bound row is a text
        // layout.
        messageAdapter.setData(messageList.filter {
            it.msgType == "text"
        })
        messageAdapter.notifyDataSetChanged()
    }

    companion object

    internal class MessageAdapter() : QuickAdapter<MessageData>() {
        private val selfViewType = 0x01
        private val receiverViewType = 0x02

        override fun convert(holder: VH?, item: MessageData?, position: Int) {
            // A null holder or item leaves the row as it is.
            if (item == null || holder == null) {
                return
            }
            if (item.isSelf) {
                bindSenderText(holder, item, position)
            } else {
                bindReceiverText(holder, item, position)
            }
        }

        private fun bindReceiverText(holder: VH, item: MessageData, position: Int) {
            val binding = RecycleItemChatReceiverTextBinding.bind(holder.itemView)
            binding.textView.text = item.content
        }

        private fun bindSenderText(holder: VH, item: MessageData, position: Int) {
            val binding = RecycleItemChatSenderTextBinding.bind(holder.itemView)
            binding.textView.text = item.content
        }

        override fun getItemViewType(position: Int): Int {
            // A missing item at this position falls back to the receiver type.
            val item = getItemData(position) ?: return receiverViewType
            return if (item.isSelf) {
                selfViewType
            } else {
                receiverViewType
            }
        }

        /**
         * Any view type other than selfViewType gets the receiver layout.
         */
        override fun getLayoutId(viewType: Int): Int {
            return if (viewType == selfViewType) {
                ChatLayoutIds.SENDER_TEXT_ITEM
            } else {
                ChatLayoutIds.RECEIVER_TEXT_ITEM
            }
        }
    }

}
