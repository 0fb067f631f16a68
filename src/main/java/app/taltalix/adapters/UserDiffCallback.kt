/*
 * Lets the paged adapter diff users: the same id means the same row, and equal objects need no
 * rebind.
 */
package app.taltalix.adapters

import android.support.v7.util.DiffUtil
import app.taltalix.api.User

class UserDiffCallback : DiffUtil.ItemCallback<User>() {
    override fun areItemsTheSame(oldItem: User, newItem: User): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: User, newItem: User): Boolean {
        return oldItem == newItem
    }
}
