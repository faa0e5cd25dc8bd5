/*
 * Chat list view holder that shows a red-package message as a fixed image; tapping it opens
 * RedPackageActivity in receive mode with the amount and its description taken from the message
 * attachment. The base class drives the calls: it inflates the layout from getContentResId,
 * inflateContentView finds the image, and bindContentView runs for each bound message.
 */
package taldato.dianbao.netease.viewholder;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.netease.nim.uikit.session.viewholder.MsgViewHolderBase;

import taldato.dianbao.R;
import taldato.dianbao.netease.extension.RedPackageAttachment;
import taldato.dianbao.netease.red.RedPackageActivity;

public class MsgViewHolderRedPackage extends MsgViewHolderBase {

    private ImageView iv_red;

    @Override
    protected int getContentResId() {
        return R.layout.nim_message_item_redpack;
    }

    @Override
    protected void inflateContentView() {
        iv_red= (ImageView) view.findViewById(R.id.iv_redpackage);
    }

    @Override
    protected int leftBackground() {
        return 0;
    }

    @Override
    protected int rightBackground() {
        return 0;
    }

    @Override
    protected void bindContentView() {

        // The cast requires the message attachment to be a RedPackageAttachment; any other type
        // throws ClassCastException.
        final RedPackageAttachment attachment= (RedPackageAttachment) message.getAttachment();
        iv_red.setImageResource(R.drawable.red_pack_nim);
        // A new listener is set on each bind, so a tap uses the attachment of the message
        // currently shown.
        iv_red.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent=new Intent(context, RedPackageActivity.class);
                intent.putExtra("flag","receive");
                intent.putExtra("money",attachment.getMoney());
                intent.putExtra("money_des",attachment.getMoney_des());

                context.startActivity(intent);
            }
        });

    }
}
