/*
 * Shows chat messages as rows that are placed by sender: the user's own messages sit at the end
 * edge and other messages at the start edge. getView inflates or recycles a row and caches its
 * child views in a ViewHolder through createViewHolder. It then calls setAlignment to apply the
 * sender-specific background and placement. It fills in the text and date last. The add methods
 * append to the same list that backs the count and items.
 */
package app.taltalix.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.taltalix.R
import app.taltalix.models.ChatMessage

class MessageAdapter(private val context: Activity, private val chatMessages: MutableList<ChatMessage>?) : BaseAdapter() {

    private class ViewHolder {
        var txtMessage: TextView? = null
        var content: LinearLayout? = null
        var contentWithBG: LinearLayout? = null
        var txtInfo: TextView? = null
    }


    /**
     * A null list gives zero rows, so getView is never asked for a position.
     */
    override fun getCount(): Int = chatMessages?.size ?: 0

    override fun getItem(position: Int): ChatMessage? = chatMessages?.get(position)

    override fun getItemId(position: Int): Long = position.toLong()

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val chatMessage: ChatMessage? = getItem(position)
        val vi: View

        val holder: ViewHolder
        // New rows are inflated and their views cached in the tag; recycled rows reuse that tag.
        if (convertView == null) {
            vi = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                    .inflate(R.layout.messaging_item, parent, false)
            holder = createViewHolder(vi)
            vi.tag = holder
        }
        else {
            vi = convertView
            holder = vi.tag as ViewHolder
        }

        // The non-null assertion holds for any position the list view asks for, since those
        // positions only exist when the list is non-null.
        setAlignment(holder, chatMessage!!.isMe)
        holder.txtMessage!!.text = chatMessage.message
        holder.txtInfo!!.text = chatMessage.date

       return vi
    }

    /**
     * These require a non-null list and do not call notifyDataSetChanged, so new messages appear
     * only once the adapter is notified.
     */
    fun add(message: ChatMessage) {
        chatMessages!!.add(message)
    }

    fun add(messages: List<ChatMessage>) {
        chatMessages!!.addAll(messages)
    }

    /**
     * Both branches set the background, the bubble gravity, the parent rules and the text gravity.
     * A recycled row may come from the other sender, so any property left unset would keep the old
     * placement.
     */
    private fun setAlignment(holder: ViewHolder, isMe: Boolean) {
        if (isMe) {
            holder.contentWithBG!!.setBackgroundResource(R.drawable.chat_in)

            var layoutParams = holder.contentWithBG!!.layoutParams as LinearLayout.LayoutParams
            layoutParams.gravity = Gravity.END
            holder.contentWithBG!!.layoutParams = layoutParams

            var lp = holder.content!!.layoutParams as RelativeLayout.LayoutParams
            // Passing 0 removes the opposite rule; if both START and END rules were left on, the
            // bubble would stretch across the parent instead of sticking to one side.
            lp.addRule(RelativeLayout.ALIGN_PARENT_START, 0)
            lp.addRule(RelativeLayout.ALIGN_PARENT_END)
            holder.content!!.layoutParams = lp

            layoutParams = holder.txtMessage!!.layoutParams as LinearLayout.LayoutParams
            layoutParams.gravity = Gravity.START
            holder.txtMessage!!.layoutParams = layoutParams

            layoutParams = holder.txtInfo!!.layoutParams as LinearLayout.LayoutParams
            layoutParams.gravity = Gravity.START
            holder.txtInfo!!.layoutParams = layoutParams
        }
        else {
            holder.contentWithBG!!.setBackgroundResource(R.drawable.chat_out)

            var layoutParams = holder.contentWithBG!!.layoutParams as LinearLayout.LayoutParams
            layoutParams.gravity = Gravity.START
            holder.contentWithBG!!.layoutParams = layoutParams

            var lp = holder.content!!.layoutParams as RelativeLayout.LayoutParams
            // This clears the END rule left by a row that was last used for the user's own
            // message, before START is added.
            lp.addRule(RelativeLayout.ALIGN_PARENT_END, 0)
            lp.addRule(RelativeLayout.ALIGN_PARENT_START)
            holder.content!!.layoutParams = lp

            layoutParams = holder.txtMessage!!.layoutParams as LinearLayout.LayoutParams
            layoutParams.gravity = Gravity.END
            holder.txtMessage!!.layoutParams = layoutParams

            layoutParams = holder.txtInfo!!.layoutParams as LinearLayout.LayoutParams
            layoutParams.gravity = Gravity.END
            holder.txtInfo!!.layoutParams = layoutParams
        }
    }

    private fun createViewHolder(v: View): ViewHolder {
        val holder = ViewHolder()
        holder.txtMessage = v.findViewById(R.id.txtMessage)
        holder.content = v.findViewById(R.id.content)
        holder.contentWithBG = v.findViewById(R.id.contentWithBackground)
        holder.txtInfo = v.findViewById(R.id.txtInfo)
        return holder
    }
}
